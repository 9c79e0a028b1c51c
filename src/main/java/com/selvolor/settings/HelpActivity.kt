/*
 * Shows a web page whose address and title arrive as the web_url and web_title extras. They are
 * loaded once in onCreate and again whenever a new intent carries a non-empty web_url. Back steps
 * through the WebView history before leaving the screen.
 */
package com.selvolor.settings

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import com.selvolor.R
import com.selvolor.activity.BaseActivity

class HelpActivity : BaseActivity() {

    private var url: String? = ""
    private var title: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.help_layout)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                this@HelpActivity.onBackPressed()
            }
        })
        setWeb()
        initView(intent)
    }

    override fun onBackPressed() {
        // Back only leaves the activity once the WebView has no earlier page to return to.
        if (findViewById<WebView>(R.id.webContent).canGoBack()) {
            findViewById<WebView>(R.id.webContent).goBack()
        } else {
            super.onBackPressed()
        }
    }

    private fun setWeb() {
        val webSetting = findViewById<WebView>(R.id.webContent).getSettings()
        findViewById<WebView>(R.id.webContent).setWebViewClient(object : WebViewClient() {
            // Returning true tells the WebView the load is handled, so tapped links do not load
            // and the current page stays shown.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return true
            }
        })
        webSetting.javaScriptEnabled = true
        webSetting.builtInZoomControls = true
        findViewById<WebView>(R.id.webContent).setVisibility(View.VISIBLE)
        webSetting.setSupportZoom(true)
        webSetting.domStorageEnabled = true
        // Text is drawn at 220 percent of its normal size.
        webSetting.textZoom = 220
        webSetting.displayZoomControls = false
        findViewById<WebView>(R.id.webContent).requestFocus()
        webSetting.useWideViewPort = true
        webSetting.loadWithOverviewMode = true
        //支持window.open方式
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // An intent without a URL keeps the current page and title.
        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("web_url"))) {
            initView(intent)
        }
    }

    private fun initView(intent: Intent?) {
        url = intent?.getStringExtra("web_url")
        title = intent?.getStringExtra("web_title")
        // A missing extra leaves title and url null.
        setTitle(title)
        findViewById<WebView>(R.id.webContent).loadUrl(url)
    }
}
