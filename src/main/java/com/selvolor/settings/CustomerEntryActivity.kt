/*
 * Lists two customer-contact rows and opens CustomerActivity with the cus_type code of the tapped
 * row, or closes on the back icon.
 */
package com.selvolor.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.selvolor.R
import com.selvolor.activity.BaseActivity

class CustomerEntryActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.customer_entry_layout)

        // Both rows reuse the same child ids, so each child is looked up inside its own row view
        // instead of from the activity root.
        findViewById<View>(R.id.cusWx).findViewById<ImageView>(R.id.customItemIcon).setImageResource(R.drawable.onego_logo)
        findViewById<View>(R.id.cusGroup).findViewById<ImageView>(R.id.customItemIcon).setImageResource(R.drawable.group_icon)

        findViewById<View>(R.id.cusWx).findViewById<TextView>(R.id.customItemName).setText(R.string.wx_subscription)
        findViewById<View>(R.id.cusGroup).findViewById<TextView>(R.id.customItemName).setText(R.string.p_group)

        findViewById<View>(R.id.cusWx).findViewById<TextView>(R.id.customItemInfo).setText(R.string.wx_info)
        findViewById<View>(R.id.cusGroup).findViewById<TextView>(R.id.customItemInfo).setText(R.string.p_info)
        findViewById<ImageView>(R.id.cusBack).setOnClickListener(this)
        findViewById<View>(R.id.cusWx).setOnClickListener(this)
        findViewById<View>(R.id.cusGroup).setOnClickListener(this)
    }


    override fun onClick(v: View?) {
        when (v) {
            findViewById<ImageView>(R.id.cusBack) -> {
                onBackPressed()
            }
            // CustomerActivity shows the subscription card only for CUS_TYPE_WX, and the group
            // card for any other value.
            findViewById<View>(R.id.cusWx) -> {
                startActivity(Intent(this@CustomerEntryActivity, CustomerActivity::class.java).putExtra("cus_type", CUS_TYPE_WX))
            }
            findViewById<View>(R.id.cusGroup) -> {
                startActivity(Intent(this@CustomerEntryActivity, CustomerActivity::class.java).putExtra("cus_type", CUS_TYPE_GROUP))
            }
        }
    }

    companion object {

        /**
         * Values passed as the cus_type extra; CUS_TYPE_WX is also the value that an absent extra
         * reads as.
         */
        const val CUS_TYPE_WX = 0

        const val CUS_TYPE_GROUP = 1
    }
}
