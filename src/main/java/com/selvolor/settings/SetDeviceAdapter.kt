/*
 * Renders Device entries as list rows for both a device picker layout and a popup layout. Each row
 * shows the device picture loaded through Glide, the name, an age text when the layout has one,
 * and a check mark on the row equal to DataManager's current device. In the popup layout a dot
 * appears when ChatMsg reports a count above zero. Callers hand over the list with setDevices and
 * then call notifyDataSetChanged. Row views are cached in a ViewHolder stored in each view's tag.
 */
package com.selvolor.settings

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.selvolor.R
import com.selvolor.chat.ChatMsg
import com.selvolor.entity.Device
import com.selvolor.net.DataManager
import com.selvolor.tools.CommonUtil

class SetDeviceAdapter(private val context: Context, private val itemViewLayoutId: Int) : BaseAdapter() {
    /**
     * Starts empty, so getCount returns 0 until setDevices is called.
     */
    private var devices: List<Device> = ArrayList()


    /**
     * Only swaps the list; the ListView redraws after the caller calls notifyDataSetChanged, as
     * SwitchDeviceActivity does.
     */
    fun setDevices(deviceList: List<Device>) {
        this.devices = deviceList
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        val viewHolder: ViewHolder
        if (view == null) {
            viewHolder = ViewHolder()
            val inflater = LayoutInflater.from(context)
            // Inflated without a parent, so the item root's layout_ attributes are not applied
            // against the ListView.
            view = inflater.inflate(itemViewLayoutId, null)
            viewHolder.image = view!!.findViewById<View>(R.id.customItemIcon) as ImageView
            viewHolder.selected = view.findViewById<View>(R.id.cusSelected) as ImageView
            viewHolder.name = view.findViewById<View>(R.id.customItemName) as TextView
            // Only the popup layout has the unread dot, so read stays null for other layouts; the
            // same check guards its use below.
            if (itemViewLayoutId == R.layout.popup_device_list_item) {
                viewHolder.read = view.findViewById<View>(R.id.vw_read)
            }
            // The info view is optional; if it is absent or not a TextView, birth stays null and
            // the age text is skipped by the safe call below.
            val tv = view.findViewById<View>(R.id.customItemInfo)
            if (tv is TextView) {
                viewHolder.birth = tv
            }
            view.tag = viewHolder
        } else {
            viewHolder = view.tag as ViewHolder
        }

        // Images load only for an Activity context that is not destroyed; below API 17 isDestroyed
        // is unavailable, so loading always proceeds there.
        if (context is Activity) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !context.isDestroyed) {
                Glide.with(context)
                        .load(devices[position].devPicture)
                        .error(Glide.with(context).load(R.drawable.my_icon))
                        .into(viewHolder.image!!)
            }
        }

        viewHolder.name!!.text = devices[position].deviceName
        // CommonUtil turns the device's birthday into an age string for display.
        viewHolder.birth?.text = CommonUtil.getPersonAgeByBirthDate(context, devices[position].birthday)
        val dm = DataManager.instance()
        // Compared with ==, so the check mark follows Device's equality, not object identity.
        if (dm.currentDevice == devices[position]) {
            viewHolder.selected!!.setImageResource(R.drawable.check_yes)
        } else {
            viewHolder.selected!!.setImageResource(R.drawable.check_no)
        }

        if (itemViewLayoutId == R.layout.popup_device_list_item) {
            // Any positive count shows the dot; for example 3 gives VISIBLE, while 0 or a negative
            // value gives GONE.
            val num = ChatMsg.getDeviceNum(context, devices[position])
            if (num <= 0) {
                viewHolder.read!!.visibility = View.GONE
            } else {
                viewHolder.read!!.visibility = View.VISIBLE
            }
        }

        return view
    }

    class ViewHolder {
        var image: ImageView? = null
        var selected: ImageView? = null
        var name: TextView? = null
        var birth: TextView? = null
        var read: View? = null
    }

    override fun getItem(position: Int): Any {
        return devices[position]
    }

    /**
     * The id is just the position, so ids change when the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return devices.size
    }
}
