/*
 * Shows the URL from WebLpAbs launch params in a WebView that fills a LinearLayout below the
 * toolbar. A bridge object is exposed to page JavaScript under its name and removed when the view
 * is destroyed. The toolbar title follows the page title, both when the chrome client receives it
 * and when a page finishes loading, unless the params fix a title.
 */
package com.github.dravedor.utils.ui

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import app.lifecycle.fragment.getLaunchParams
import app.lifecycle.fragment.isDebug

/**
 * Base Fragment for fullscreen web pages.
 *
 * Creates a toolbar + full-screen [WebView] via [LinearLayoutFragment],
 * registers the [JsBridgeHolder] as a JavaScript interface and shows the
 * page title in the toolbar unless the launch params give one.
 */
open class WebFragment : LinearLayoutFragment() {

    /**
     * Read on first access and then kept for the life of this fragment instance.
     */
    private val lpLazy = lazy { getLaunchParams<WebLpAbs>() }
    val lp: WebLpAbs get() = lpLazy.value

    /**
     * Subclasses override this to expose methods; its name is the global object that page scripts
     * see.
     */
    open val jsBridge = JsBridgeHolder()

    lateinit var webView: WebView

    open inner class JsBridgeHolder {
        open val name = "JsBridge"
    }

    open inner class TitleChromeClient : WebChromeClient() {
        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            updateTitle(title)
        }
    }

    open fun updateTitle(title: CharSequence?) {
        if (title != null) {
            // A title in the params wins over the page's title. A null page title leaves the
            // toolbar unchanged, even when the params have a title.
            binding?.titleView?.text = lp.title ?: title
        }
    }

    open inner class PageFinishClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            updateTitle(view.title)
        }
    }

    override fun onDestroyView() {
        // Uses the same name as addJavascriptInterface. webView must already be set by
        // setupLayout, or this access throws.
        webView.removeJavascriptInterface(jsBridge.name)
        super.onDestroyView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun LinearLayout.setupLayout() {
        val ctx = this.context
        webView = WebView(ctx).apply {
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            settings.apply {
                domStorageEnabled = true
                javaScriptEnabled = true
                cacheMode = WebSettings.LOAD_DEFAULT
                displayZoomControls = false
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
            addJavascriptInterface(jsBridge, jsBridge.name)
            webViewClient = PageFinishClient()
            webChromeClient = TitleChromeClient()
            // Runs after both clients are set and before loadUrl, so overrides can replace the
            // clients or settings.
            configureWebView(this)
            loadUrl(lp.url)
        }

        this.addView(webView)

        // Debugging of WebView contents is a process-wide switch, so it affects every WebView in
        // the app, and only in debug builds.
        if (isDebug()) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }

    /** Subclasses can override to configure the WebView before loadUrl. */
    open fun configureWebView(webView: WebView) {}
}
