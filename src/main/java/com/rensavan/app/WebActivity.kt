/*
 * Shows one web page in a WebView under a title bar with a back button. The "url" and "title"
 * intent extras choose the page and its heading, falling back to SecurityUtils.getBaseUrl() and
 * "Web View".
 */
package com.rensavan.app

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class WebActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        val url = intent.getStringExtra("url") ?: SecurityUtils.getBaseUrl()
        val title = intent.getStringExtra("title") ?: "Web View"

        val tvTitle = findViewById<TextView>(R.id.tv_web_title)
        tvTitle.text = title

        val btnBack = findViewById<ImageButton>(R.id.btn_web_back)
        // Finishes the activity outright instead of going back through the WebView's history.
        btnBack.setOnClickListener { finish() }

        val webview = findViewById<WebView>(R.id.webview)
        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        // Setting a plain WebViewClient keeps clicked links loading inside this WebView instead of
        // handing them to another app.
        webview.webViewClient = WebViewClient()
        webview.webChromeClient = WebChromeClient()
        
        webview.loadUrl(url)
    }
}
