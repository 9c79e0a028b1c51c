/*
 * Drives a three-step phone flow that either registers a new account or resets a password, chosen
 * once from the "view_type" intent extra into mViewType. The user enters an 11-digit phone number
 * and asks for a code, submits the code, then sets a password; mInputViewType records the current
 * step and refreshView shows that step's fields. Network replies move the flow forward by posting
 * MSG_REFRESH_VIEW or MSG_SUCC to MyHandler. MyHandler also runs the once-per-second resend
 * countdown kept in allTime and stopTimeInFuture. One RegisterActivityMyCallback answers the code
 * check, register and reset requests, and it reads mInputViewType to tell which of them replied.
 */
package com.selvolor.register

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.text.Html
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.selvolor.MyApplication
import com.selvolor.R
import com.selvolor.activity.BaseActivity
import com.selvolor.activity.HomeActivity
import com.selvolor.entity.Constants
import com.selvolor.entity.Result
import com.selvolor.net.Callback
import com.selvolor.net.OkHttpManager
import com.selvolor.tools.CommonUtil

import java.lang.ref.WeakReference

class RegisterActivity : BaseActivity(), View.OnClickListener {
    /**
     * Read from the "view_type" extra in onCreate. VIEW_REGISTER sends the register request at the
     * end and shows the service agreement; any other value sends the reset request and hides the
     * agreement.
     */
    var mViewType: Int = VIEW_REGISTER
    /**
     * Set to true by the shared callback once the final request succeeds. After that,
     * dealBackAction leaves the screen instead of going back to the code step.
     */
    internal var settingSuc = false

    /**
     * Deadline of the countdown on the elapsedRealtime clock, so changing the wall clock neither
     * stretches nor cuts the countdown.
     */
    private var stopTimeInFuture: Long = 0
    private var uuid: String? = null

    /**
     * Current step: VIEW_INPUT_PHONE, VIEW_INPUT_CODE or VIEW_INPUT_PWD. Only refreshView writes
     * it; onNextClick, dealBackAction and the shared callback read it to decide what a click, a
     * back press or a reply means.
     */
    internal var mInputViewType: Int = VIEW_INPUT_PHONE
    /**
     * Seconds left in the resend countdown, or -1 when no countdown runs. A new code request is
     * accepted only while it is below 1.
     */
    internal var allTime: Int = -1
    /**
     * Created during construction on the main thread, so its messages run there and may touch
     * views.
     */
    internal var mHandler = MyHandler(this)
    private val myCallback = RegisterActivityMyCallback(this)

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.register_layout)
        mViewType = intent.getIntExtra("view_type", VIEW_REGISTER)
        Log.i(TAG, "onCreate, mViewType = $mViewType")
        (findViewById(R.id.tvNext) as Button).setOnClickListener(this)
        (findViewById(R.id.iv_back) as ImageView).setOnClickListener(this)
        (findViewById(R.id.tvVerityTime) as TextView).setOnClickListener(this)
        (findViewById(R.id.serviceAgreement) as TextView).setOnClickListener(this)

        val textView = findViewById(R.id.serviceAgreement) as TextView
        textView.text = Html.fromHtml("点击“下一步”表示你同意   <font color='#009fff'>《用户服务协议》</font>")
        // The screen always opens on the phone step, with tvNext disabled.
        refreshView(VIEW_INPUT_PHONE)
    }

    override fun onClick(v: View?) {
        if (v === findViewById(R.id.iv_back)) {
            dealBackAction()
        } else if (v === findViewById(R.id.tvNext)) {
            onNextClick()
        } else if (v === findViewById(R.id.tvVerityTime)) {
            // During a countdown allTime is at least 1, except in the final sub-second tick where
            // it is 0. Taps are therefore ignored until that last moment.
            if (allTime < 1) {
                getVerityCode()
            }
        } else if (v === findViewById(R.id.serviceAgreement)) {
            val uri = Uri.parse("https://service-host.example/agreement.html")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    private fun onNextClick() {
        when (mInputViewType) {
            VIEW_INPUT_PHONE -> {
            }
            VIEW_INPUT_CODE -> checkVerityCode()
            VIEW_INPUT_PWD -> {
                // Password rules, checked in this order: both fields pass checkInput, the two
                // entries are equal, the length is 6 to 16 characters, and only ASCII letters and
                // digits are used. For example, "abc12" fails on length and "abc_1234" fails on
                // the pattern.
                if (CommonUtil.checkInput(findViewById(R.id.etSetPwd) as EditText) || CommonUtil.checkInput(findViewById(R.id.etSetPwd2) as EditText)) {
                    Log.e(TAG, "etSetPwd is null or etSetPwd2 is null!")
                    toast(R.string.pwd_cant_null)
                    return
                }
                val pwd = (findViewById(R.id.etSetPwd) as EditText).text
                val pwd2 = (findViewById(R.id.etSetPwd2) as EditText).text
                if (pwd.toString() != pwd2.toString()) {
                    toast(R.string.msg_pwd_compare_error)
                    return
                }
                if (pwd.length < 6 || pwd.length > 16) {
                    toast(R.string.register_pwd_notice)
                    return
                }
                if (!pwd.toString().matches(Regex("^[0-9A-Za-z]{6,16}$"))) {
                    toast(R.string.register_pwd_notice)
                    return
                }
                // Which final request is sent depends only on mViewType; both requests reply
                // through myCallback.
                if (mViewType == VIEW_REGISTER) {
                    register()
                } else {
                    resetPwd()
                }
            }
        }
    }

    private fun getVerityCode() {
        Log.d(TAG, "getVerityCode")
        // The phone field must pass checkInput and be exactly 11 characters long before any
        // request goes out. The loading dialog is shown only after both checks pass.
        if (CommonUtil.checkInput(findViewById(R.id.etPhone) as EditText)) {
            toast(R.string.msg_phone_error)
            Log.e(TAG, "phonenum is null!")
            return
        }
        if ((findViewById(R.id.etPhone) as EditText).text.length != 11) {
            toast(R.string.msg_phone_error)
            Log.e(TAG, "phonenum length not 11")
            return
        }
        showLoadDialog()
        try {
            val body = JSONObject()
            body["mobile"] = (findViewById(R.id.etPhone) as EditText).text.toString()
            // Tells the server which flow the code is for: REGISTER_ACTION or RESETPWD_ACTION.
            body["action"] = if (mViewType == VIEW_REGISTER) REGISTER_ACTION else RESETPWD_ACTION
            Log.i(TAG, "getVerityCode, bodyJson = $body")
            OkHttpManager.instance().postAsync(Constants.SEND_VERIFYCODE_URL, body, null,
                    object : Callback {
                        // This anonymous callback answers only the code-send request, apart from
                        // myCallback. A null result just closes the dialog.
                        public override fun onResponse(result: Result?) {
                            dismissLoadDialog()
                            if (result != null) {
                                Log.d(TAG, "Result = $result")
                                if (result.resultCode == 0) {
                                    toast(R.string.msg_send_succ)
                                    // The countdown starts only after the server confirms the
                                    // send. A failed send leaves allTime at -1, so the user can
                                    // retry at once.
                                    restartTimer()

                                    // The switch to the code step goes through the handler as
                                    // MSG_REFRESH_VIEW, so refreshView runs on the handler's
                                    // thread.
                                    val msg = mHandler.obtainMessage()
                                    msg.what = MSG_REFRESH_VIEW
                                    msg.arg1 = VIEW_INPUT_CODE
                                    mHandler.sendMessage(msg)
                                } else {
                                    allTime = -1
                                    toast(result.message)
                                }
                            }
                        }

                    }, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun checkVerityCode() {
        Log.d(TAG, "checkVerityCode")
        if (CommonUtil.checkInput(findViewById(R.id.etVerity) as EditText)) {
            Log.e(TAG, "verity is null!")
            toast(R.string.verity_null)
            return
        }
        (findViewById(R.id.tvNext) as Button).isEnabled = false
        try {
            val body = JSONObject()
            body["verifyCode"] = (findViewById(R.id.etVerity) as EditText).text.toString()
            Log.i(TAG, "checkVerityCode, posting request")
            showLoadDialog()
            OkHttpManager.instance().postAsync(Constants.VERIFYCODE_URL, body, myCallback, false)
        } catch (e: Exception) {
            (findViewById(R.id.tvNext) as Button).isEnabled = true
            e.printStackTrace()
        }

    }

    private fun register() {
        Log.d(TAG, "register")
        (findViewById(R.id.tvNext) as Button).isEnabled = false
        try {
            val body = JSONObject()
            body["password"] = (findViewById(R.id.etSetPwd) as EditText).text.toString()
            // The body holds the password, the push account uuid, a fixed appVersion of 20 and
            // appType "Android". resetPwd sends the same fields to RESETPWD_URL.
            uuid = MyApplication.getInstance().pushAccountUUID
            body["uuid"] = uuid
            body["appVersion"] = 20
            body["appType"] = "Android"
            Log.i(TAG, "register, posting request")
            showLoadDialog()
            OkHttpManager.instance().postAsync(Constants.REGISTER_URL, body, myCallback, false)
        } catch (e: Exception) {
            (findViewById(R.id.tvNext) as Button).isEnabled = true
            e.printStackTrace()
        }

    }

    private fun resetPwd() {
        Log.d(TAG, "resetPwd")
        (findViewById(R.id.tvNext) as Button).isEnabled = false
        try {
            uuid = MyApplication.getInstance().pushAccountUUID
            val body = JSONObject()
            body["password"] = (findViewById(R.id.etSetPwd) as EditText).text.toString()
            body["uuid"] = uuid
            body["appVersion"] = 20
            body["appType"] = "Android"
            Log.i(TAG, "resetPwd, posting request")
            showLoadDialog()
            OkHttpManager.instance().postAsync(Constants.RESETPWD_URL, body, myCallback, false)
        } catch (e: Exception) {
            (findViewById(R.id.tvNext) as Button).isEnabled = true
            e.printStackTrace()
        }

    }

    private fun restartTimer() {
        // Any pending tick is dropped first, so two countdowns never run side by side.
        if (mHandler.hasMessages(MSG_TIMER)) {
            mHandler.removeMessages(MSG_TIMER)
        }
        // With COUNT_DOWN_TIME 60000 and COUNT_DOWN_INTERVAL 1000, allTime starts at 60 and the
        // deadline is 60 seconds from now. The first tick is sent at once.
        allTime = (COUNT_DOWN_TIME / COUNT_DOWN_INTERVAL).toInt()
        stopTimeInFuture = SystemClock.elapsedRealtime() + COUNT_DOWN_TIME
        mHandler.sendMessage(mHandler.obtainMessage(MSG_TIMER))
    }

    private fun refreshView(viewType: Int) {
        Log.i(TAG, "refreshView, viewType = $viewType")
        // The step is stored before the views change, so the shared callback and the back handling
        // see the step that is now shown.
        mInputViewType = viewType
        when (viewType) {
            // Phone step: the phone and code rows show, the password rows are hidden, and tvNext
            // stays disabled until a code has been sent.
            VIEW_INPUT_PHONE -> {
                (findViewById(R.id.llInputPhone) as RelativeLayout).visibility = View.VISIBLE
                (findViewById(R.id.llVerity) as RelativeLayout).visibility = View.VISIBLE
                (findViewById(R.id.llSetPwd) as RelativeLayout).visibility = View.GONE
                (findViewById(R.id.llSetPwd2) as RelativeLayout).visibility = View.GONE
                (findViewById(R.id.etPhone) as EditText).requestFocus()
                (findViewById(R.id.etVerity) as EditText).clearFocus()
                (findViewById(R.id.etSetPwd) as EditText).clearFocus()
                (findViewById(R.id.etSetPwd2) as EditText).clearFocus()
                (findViewById(R.id.tvNext) as Button).isEnabled = false
                if (mViewType == VIEW_REGISTER) {
                    (findViewById(R.id.tvNotice) as TextView).setText(R.string.phone_register)
                    (findViewById(R.id.serviceAgreement) as TextView).visibility = View.VISIBLE
                } else {
                    (findViewById(R.id.tvNotice) as TextView).setText(R.string.reset_pwd)
                    (findViewById(R.id.serviceAgreement) as TextView).visibility = View.GONE
                }
                (findViewById(R.id.tvNext) as Button).setText(R.string.next)
            }

            // Code step: the same rows as the phone step, but focus moves to the code field and
            // tvNext is enabled. tvVerityTime keeps the countdown's label.
            VIEW_INPUT_CODE -> {
                (findViewById(R.id.llInputPhone) as RelativeLayout).visibility = View.VISIBLE
                (findViewById(R.id.llVerity) as RelativeLayout).visibility = View.VISIBLE
                (findViewById(R.id.llSetPwd) as RelativeLayout).visibility = View.GONE
                (findViewById(R.id.llSetPwd2) as RelativeLayout).visibility = View.GONE
                (findViewById(R.id.etPhone) as EditText).clearFocus()
                (findViewById(R.id.etVerity) as EditText).requestFocus()
                (findViewById(R.id.etSetPwd) as EditText).clearFocus()
                (findViewById(R.id.etSetPwd2) as EditText).clearFocus()
                (findViewById(R.id.tvNext) as Button).isEnabled = true
                if (mViewType == VIEW_REGISTER) {
                    (findViewById(R.id.tvNotice) as TextView).setText(R.string.phone_register)
                    (findViewById(R.id.serviceAgreement) as TextView).visibility = View.VISIBLE
                } else {
                    (findViewById(R.id.tvNotice) as TextView).setText(R.string.reset_pwd)
                    (findViewById(R.id.serviceAgreement) as TextView).visibility = View.GONE
                }
                (findViewById(R.id.tvNext) as Button).setText(R.string.next)
            }

            // Password step: only the two password rows show and both fields are emptied. tvNext
            // takes the finish label, and the agreement is hidden in both flows.
            VIEW_INPUT_PWD -> {
                (findViewById(R.id.llInputPhone) as RelativeLayout).visibility = View.GONE
                (findViewById(R.id.llVerity) as RelativeLayout).visibility = View.GONE
                (findViewById(R.id.llSetPwd) as RelativeLayout).visibility = View.VISIBLE
                (findViewById(R.id.llSetPwd2) as RelativeLayout).visibility = View.VISIBLE
                (findViewById(R.id.serviceAgreement) as TextView).visibility = View.GONE
                (findViewById(R.id.etPhone) as EditText).clearFocus()
                (findViewById(R.id.etVerity) as EditText).clearFocus()
                (findViewById(R.id.etSetPwd) as EditText).requestFocus()
                (findViewById(R.id.etSetPwd) as EditText).setText("")
                (findViewById(R.id.etSetPwd2) as EditText).clearFocus()
                (findViewById(R.id.etSetPwd2) as EditText).setText("")
                (findViewById(R.id.tvNext) as Button).setText(R.string.finish)
                (findViewById(R.id.tvNext) as Button).isEnabled = true
                (findViewById(R.id.tvNotice) as TextView).setText(R.string.set_pwd)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Back presses go through dealBackAction only, so the password step returns to the
            // code step.
            KeyEvent.KEYCODE_BACK -> { dealBackAction(); return true }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun dealBackAction() {
        // From the phone or code step, back leaves the screen. From the password step it returns
        // to the code step, unless the final request has already succeeded.
        if (mInputViewType == VIEW_INPUT_PHONE || mInputViewType == VIEW_INPUT_CODE) {
            finish()
        } else if (mInputViewType == VIEW_INPUT_PWD) {
            if (settingSuc) {
                // A pending MSG_SUCC is removed so it cannot fire after this finish. In the
                // register flow this also skips the HomeActivity start that the message would have
                // done.
                if (mHandler.hasMessages(MSG_SUCC)) {
                    mHandler.removeMessages(MSG_SUCC)
                }
                finish()
            } else {
                refreshView(VIEW_INPUT_CODE)
            }
        }
    }

    /**
     * Holds the activity only through a WeakReference, so delayed timer or success messages do not
     * keep a finished activity in memory. Every message first checks the reference and is dropped
     * if it has been cleared.
     */
    class MyHandler internal constructor(context: RegisterActivity) : Handler() {
        internal var context: WeakReference<RegisterActivity>

        init {
            this.context = WeakReference(context)
        }

        public override fun handleMessage(msg: Message) {
            val activity = context.get()
            if (activity == null) {
                Log.e("RegisterActivity", "handleMessage, activity is null!")
                return
            }
            when (msg.what) {
                MSG_TIMER -> {
                    // Each tick measures the time left against the deadline rather than counting
                    // ticks, so late messages do not make the countdown drift.
                    val millisUntilFinished = activity.stopTimeInFuture - SystemClock.elapsedRealtime()
                    // At or past the deadline the label shows the resend text and allTime returns
                    // to -1, which allows a new request.
                    if (millisUntilFinished <= 0) {
                        (activity.findViewById(R.id.tvVerityTime) as TextView).setText(R.string.send_code_aga)
                        removeMessages(MSG_TIMER)
                        activity.allTime = -1
                    } else if (millisUntilFinished < COUNT_DOWN_INTERVAL) {
                        activity.allTime = (millisUntilFinished / COUNT_DOWN_INTERVAL).toInt()
                        Log.i("RegisterActivity", "activity.allTime = " + activity.allTime)
                        (activity.findViewById(R.id.tvVerityTime) as TextView).setText("" + activity.allTime.toString() + "s")
                        sendMessageDelayed(obtainMessage(MSG_TIMER), millisUntilFinished)
                    } else {
                        val last = SystemClock.elapsedRealtime()
                        // Whole seconds are rounded down; for example, 59998 ms left shows "59s".
                        activity.allTime = (millisUntilFinished / COUNT_DOWN_INTERVAL).toInt()
                        Log.i("RegisterActivity", "activity.allTime = " + activity.allTime)
                        (activity.findViewById(R.id.tvVerityTime) as TextView).setText("" + activity.allTime.toString() + "s")
                        // time spent updating the view is taken off the next delay
                        var delay = last + COUNT_DOWN_INTERVAL - SystemClock.elapsedRealtime()

                        // if the update took longer than one interval, skip to the next one
                        while (delay < 0) delay += COUNT_DOWN_INTERVAL

                        // For example, an update that takes 2300 ms gives a delay of -1300, which
                        // the loop raises to -300 and then to 700, so the tick lands on the next
                        // interval boundary.
                        sendMessageDelayed(obtainMessage(MSG_TIMER), delay)
                    }
                }
                MSG_SUCC -> {
                    // Only the register flow opens HomeActivity, in a fresh task that clears the
                    // back stack. The reset flow just closes this screen.
                    if (activity.mViewType == VIEW_REGISTER) {
                        activity.startActivity(Intent(activity, HomeActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    }
                    activity.finish()
                }
                // Shows whichever step arrives in arg1; both the code-send callback and myCallback
                // send this message.
                MSG_REFRESH_VIEW -> activity.refreshView(msg.arg1)
            }
        }
    }

    companion object {

        /**
         * These are the values of the "view_type" extra. Any value other than VIEW_REGISTER
         * selects the reset flow.
         */
        internal val VIEW_REGISTER = 0
        private val VIEW_RESET_PWD = 1
        private val REGISTER_ACTION = "register"
        private val RESETPWD_ACTION = "resetPW"

        /**
         * Message ids handled by MyHandler.
         */
        private val MSG_TIMER = 0
        internal val MSG_SUCC = 1
        internal val MSG_REFRESH_VIEW = 2

        /**
         * Step ids run from 10 to 12, apart from the view_type values 0 and 1.
         */
        private val VIEW_INPUT_PHONE = 10
        internal val VIEW_INPUT_CODE = 11
        internal val VIEW_INPUT_PWD = 12
        /**
         * A 60-second countdown, updated every 1000 ms.
         */
        private val COUNT_DOWN_TIME = (60 * 1000).toLong()
        private val COUNT_DOWN_INTERVAL = 1000.toLong()
        /**
         * Pause in milliseconds between a successful final request and MSG_SUCC, which keeps the
         * success toast on screen before the screen closes.
         */
        internal val DELAY_SUCC_SHOW = 1000.toLong()
    }
}
