/*
 * Login screen that offers mobile/password sign-in plus entry points to registration, password
 * recovery, WeChat and QQ login. onClick finds the clicked control by comparing view identity with
 * each button. For mobile login it disables btnLogin, then login() validates the input and hands
 * it to the inherited doLogin. The WeChat API object is created and registered in onCreate and
 * used later to send an authorization request. checkAction runs on creation and on each new
 * intent, showing a one-button notice for the token_invalid action unless it repeats the last text
 * shown.
 */
package com.selvolor.register

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.selvolor.R
import com.selvolor.view.BaseDialog
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class LoginActivity : BaseLoginActivity(), View.OnClickListener {

    // 微信API, 全局
    private var api: IWXAPI? = null

    /**
     * Text of the last token-invalid notice shown; checkAction compares against it to suppress an
     * identical repeat.
     */
    private var actionStr = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, because every findViewById call there depends on
        // it.
        setContentView(R.layout.login_layout)

        // 初始化View
        initView()

        //调用检查处理函数
        checkAction(intent)

        //微信登陆
        api = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id), true)
        // onClick dereferences api with !!, so the WeChat button relies on onCreate having reached
        // this line.
        api!!.registerApp(getString(R.string.wx_app_id))
    }

    /**
     * 初始化view
     */
    private fun initView() {
        // 绑定点击事件
        findViewById<Button>(R.id.btnLogin).setOnClickListener(this)
        findViewById<TextView>(R.id.btnRegister).setOnClickListener(this)//没有账号立即注册
        findViewById<TextView>(R.id.tvForgetPwd).setOnClickListener(this)//点击找回密码
        findViewById<TextView>(R.id.btnLoginWX).setOnClickListener(this)//微信登陆
        findViewById<TextView>(R.id.btnLoginQQ).setOnClickListener(this)//QQ登陆
        findViewById<Button>(R.id.isHide).setOnClickListener(this)//密码显示/隐藏按钮

        //设置密码密文\明文显示, 第一次显示密文，然后切换明文，所以这里设置为true
        findViewById<Button>(R.id.isHide).tag = true


        // mUserInfo was loaded by super.onCreate; the !! throws if DataManager returned null.
        if (mUserInfo!!.isRemindPwd()) {  //为true时填入记住的账号和密码
            findViewById<EditText>(R.id.etId).setText(mUserInfo!!.getPhoneNum())
            findViewById<EditText>(R.id.etPwd).setText(mUserInfo!!.getPwd())
        }

        // The flag is changed only in memory; it is written out together with the user info when
        // doLogin succeeds and calls storeUserInfo.
        mUserInfo!!.setRemindPwd(true)           // 默认记住密码, 不再改变
    }

    /**
     * 监控按钮点击事件
     */
    override fun onClick(v: View?) {
        // Matching uses reference equality, which works because findViewById returns the same view
        // instance on each call.
        when {
            v === findViewById<Button>(R.id.btnLogin) -> {
                // Disabled to block repeat submissions; it is re-enabled by a validation failure
                // in login() or by doLogin's response callback.
                findViewById<Button>(R.id.btnLogin).isEnabled = false
                login()
            }
            v === findViewById<TextView>(R.id.btnRegister) -> startActivity(Intent(this, RegisterActivity::class.java))//普通注册
            v === findViewById<TextView>(R.id.tvForgetPwd) -> startActivity(Intent(this, RegisterActivity::class.java).putExtra("view_type", 1))//忘记密码
            v === findViewById<TextView>(R.id.btnLoginWX) -> {

                //通过sdk获取微信授权码
                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                req.state = "wechat_sdk_wx_login"
                // The return value only reports whether the request was sent; the authorization
                // result is not delivered to this method.
                val result = api!!.sendReq(req)
                Log.i(TAG, "onClick, result = " + result)

                if (!result) {
                    toast(R.string.wx_not_install)
                } else {
                    toast(R.string.login_wx)
                }
            }
            v === findViewById<TextView>(R.id.btnLoginQQ) -> {

                startActivity(Intent(this, QQLoginActivity::class.java))
                toast(R.string.login_qq)
            }
            v === findViewById<Button>(R.id.isHide) -> {
                // A tag of true means the password is currently masked, so this click reveals it
                // and flips the tag.
                val isDisplay = findViewById<Button>(R.id.isHide).tag as Boolean
                if (isDisplay) {
                    findViewById<EditText>(R.id.etPwd).transformationMethod = HideReturnsTransformationMethod.getInstance() //显示密码
                    findViewById<Button>(R.id.isHide).tag = false
                    findViewById<Button>(R.id.isHide).setText(R.string.hide_pwd)
                } else {
                    findViewById<EditText>(R.id.etPwd).transformationMethod = PasswordTransformationMethod.getInstance()// 隐藏密码
                    findViewById<Button>(R.id.isHide).tag = true
                    findViewById<Button>(R.id.isHide).setText(R.string.show_pwd)
                }

                //密码不为空时
                if (!TextUtils.isEmpty(findViewById<EditText>(R.id.etPwd).text)) {
                    findViewById<EditText>(R.id.etPwd).setSelection(findViewById<EditText>(R.id.etPwd).text.length) //将光标移到末尾
                }
            }
        }
    }

    override fun login() {
        //检查手机号和密码合法性
        val mobile = findViewById<EditText>(R.id.etId).text
        // The length check alone rejects empty input; for example, a 10-character entry fails and
        // re-enables the button.
        if (mobile.isEmpty() || mobile.length != 11) {
            toast(R.string.msg_phone_error)
            findViewById<Button>(R.id.btnLogin).isEnabled = true
            return
        }

        val pwd = findViewById<EditText>(R.id.etPwd).text
        if (pwd.isEmpty()) {
            toast(R.string.msg_pwd_error)
            findViewById<Button>(R.id.btnLogin).isEnabled = true
            return
        }

        // Passing nulls means doLogin adds no third-party fields, so loginType keeps its current
        // value.
        doLogin(mobile.toString(), pwd.toString(), null, null, null)

    }

    /**
     * 检查处理函数
     */
    private fun checkAction(intent: Intent?) {
        // A null intent or any other action leaves the screen unchanged.
        if ("token_invalid" == intent?.action) {
            var msg: String? = intent.getStringExtra("login_notice_message")

            // 如果没有提示信息, 则使用默认提示
            if (msg == null) {
                msg = getString(R.string.token_invalid)
            }
            Log.i(TAG, "checkAction, msg = $msg")

            // 如果提示信息相同，则不再弹窗
            if (msg == actionStr) {
                return
            }

            // msg cannot be null here because it falls back to the default string above.
            actionStr = msg!!
            //弹窗提示
            BaseDialog(this@LoginActivity).showOneBtnDialog(getString(R.string.notice), msg).setSureOnClickListener(this@LoginActivity).build().show()
        }
    }

    /**
     * 覆盖onNewIntent()方法
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newest intent instead of the one that
        // started the activity.
        setIntent(intent)

        //检查处理函数
        checkAction(intent)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // 点击返回键时回到桌面并退出, 而不是回到上一个Activity
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The home screen is brought forward and this activity is finished, so Back leaves the
            // app instead of returning to an earlier screen.
            startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }
}
