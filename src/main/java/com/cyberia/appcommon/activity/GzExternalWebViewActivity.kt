package com.cyberia.appcommon.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows the page whose URL is the intent's data in a WebView of its own.
 */
class GzExternalWebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Links stay in this WebView.
        webView.webViewClient = WebViewClient()
        intent.dataString?.let { webView.loadUrl(it) }
    }
}
