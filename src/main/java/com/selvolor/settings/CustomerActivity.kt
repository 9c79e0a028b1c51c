/*
 * Shows one of two QR-code cards, chosen by the cus_type extra, and lets the user share that QR
 * image to one of three target apps. Each share button first requests storage permissions. Once
 * BaseActivity reports them granted, the request code picks the target package, a two-second
 * window drops repeated triggers, and shareImage saves the bitmap to the media store and sends it
 * to that package's share activity. mBmp is set in initData during onCreate and read by every
 * share, so initData runs before any button can be used.
 */
package com.selvolor.settings

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.selvolor.R
import com.selvolor.activity.BaseActivity
import com.selvolor.tools.ToastUtils

class CustomerActivity : BaseActivity(), View.OnClickListener {

    /**
     * Decoded QR bitmap of the card on screen; every share action sends this one.
     */
    private var mBmp: Bitmap? = null
    /**
     * Time of the last accepted share; starting at 0 lets the first one through.
     */
    private var firstTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.customer_layout)
        initView()
        initData(intent)
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.shareWx).setOnClickListener(this)
        findViewById<ImageView>(R.id.shareQQ).setOnClickListener(this)
        findViewById<ImageView>(R.id.shareWb).setOnClickListener(this)
    }

    private fun initData(intent: Intent?) {
        // A missing extra defaults to 0, which equals CUS_TYPE_WX, so only an explicit non-WX type
        // shows the group card.
        if (intent != null && intent.getIntExtra("cus_type", 0) == CustomerEntryActivity.CUS_TYPE_WX) {
            mBmp = BitmapFactory.decodeResource(resources, R.drawable.wx_qr)
            setTitle(R.string.wx_subscription)
            findViewById<ImageView>(R.id.cusIcon).setImageResource(R.drawable.onego_logo)
            findViewById<TextView>(R.id.cusName).setText(R.string.onego)
            findViewById<TextView>(R.id.cusInfo).setText(R.string.onego_wx)
            findViewById<ImageView>(R.id.cusQr).setImageBitmap(mBmp)
            findViewById<TextView>(R.id.cusQrTips).setText(R.string.wx_tips)
        } else {
            mBmp = BitmapFactory.decodeResource(resources, R.drawable.group_qr)
            setTitle(R.string.official_group)
            findViewById<ImageView>(R.id.cusIcon).setImageResource(R.drawable.group_icon)
            findViewById<TextView>(R.id.cusName).setText(R.string.wx_name)
            findViewById<TextView>(R.id.cusInfo).setText(R.string.wx_id)
            findViewById<ImageView>(R.id.cusQr).setImageBitmap(mBmp)
            findViewById<TextView>(R.id.cusQrTips).setText(R.string.wx_id_tips)
        }
    }

    override fun onClick(v: View?) {
        // Matches by reference against the views found by id, so each id must resolve to the same
        // view that initView gave this listener.
        when (v) {
            findViewById<ImageView>(R.id.iv_back) -> {
                onBackPressed()
            }
            findViewById<ImageView>(R.id.shareWx) -> {
                doRequestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_REQUEST_CODE_STORAGE_WX)
            }
            findViewById<ImageView>(R.id.shareQQ) -> {
                doRequestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_REQUEST_CODE_STORAGE_QQ)
            }
            findViewById<ImageView>(R.id.shareWb) -> {
                doRequestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_REQUEST_CODE_STORAGE_WB)
            }
        }
    }

    override fun permissionAllGranted(requestCode: Int) {
        val currentTime = System.currentTimeMillis()
        // Example: a grant at 10000 ms shares and sets firstTime; another at 11500 ms is only 1500
        // ms later, so it is just logged.
        if (currentTime - firstTime > 2000L) {
            firstTime = currentTime
            when (requestCode) {
                PERMISSION_REQUEST_CODE_STORAGE_WX -> {
                    // mBmp is non-null here because initData assigns it on both of its paths
                    // during onCreate.
                    shareImage(mBmp!!, "com.tencent.mm", "微信")
                }
                PERMISSION_REQUEST_CODE_STORAGE_QQ -> {
                    shareImage(mBmp!!, "com.tencent.mobileqq", "QQ")
                }
                PERMISSION_REQUEST_CODE_STORAGE_WB -> {
                    shareImage(mBmp!!, "com.sina.weibo", "微博")
                }
            }
        } else {
            Log.i(TAG, "click time interval < 2000")
        }
    }

    /**
     * 分享图片到各种app
     */
    fun shareImage(bitmap: Bitmap, pkgName: String, appName: String) {
        // The bitmap is inserted into the shared media store and the returned string is parsed as
        // the share URI. Any exception from there to startActivity ends in the failure toast.
        try {
            val uri = Uri.parse(MediaStore.Images.Media.insertImage(contentResolver, bitmap, null, null))
            val shareIntent = Intent()
            shareIntent.action = "android.intent.action.SEND"
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            shareIntent.type = "image/*" //设置intent的格式类型为image/*(设置分享内容的类型)
            val resolveInfoList = this.packageManager.queryIntentActivities(shareIntent, PackageManager.GET_INTENT_FILTERS)
            var componentName: ComponentName? = null // 判断是否安装了目标应用
            // Only the first resolved activity whose package equals pkgName is used, and it is set
            // as the explicit component, so no chooser appears.
            for (i in resolveInfoList.indices) {
                val packageStr = resolveInfoList[i].activityInfo.packageName
                if (TextUtils.equals(packageStr, pkgName)) {
                    componentName = ComponentName(resolveInfoList[i].activityInfo.packageName, resolveInfoList[i].activityInfo.name)
                    break
                }
            }
            if (null != componentName) {
                shareIntent.component = componentName
                startActivity(shareIntent)
            } else {
                // Reached when no share-capable activity of that package is found; the toast
                // reports this as the app not being installed.
                ToastUtils.showLongToast("请先安装$appName")
            }
        } catch (e: Exception) {
            ToastUtils.showLongToast("分享失败")
            e.printStackTrace()
        }
    }

    companion object {

        private const val PERMISSION_REQUEST_CODE_STORAGE_WX = 100

        private const val PERMISSION_REQUEST_CODE_STORAGE_QQ = 101

        private const val PERMISSION_REQUEST_CODE_STORAGE_WB = 102
    }
}
