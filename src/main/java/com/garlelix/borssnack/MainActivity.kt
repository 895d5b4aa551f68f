/*
 * Shows the site full screen in a single WebView and hands every finished page to PageModifier for
 * script injection. It also records whether the user left through Home-style navigation:
 * onUserLeaveHint sets a flag, onStop saves it and onResume reads it into forceUpdate before
 * reloading. As a result, the visit marker moves only when the user returns after leaving the app.
 */
package com.garlelix.borssnack

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.Window
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    val LOGTAG = "Borssnack"
    lateinit var webView: WebView
    lateinit var settingsPref: SharedPreferences
    var pageModifier: PageModifier? = null
    var userClosed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        settingsPref = PreferenceManager.getDefaultSharedPreferences(applicationContext);

        // This call must come before setContentView, and the framework throws otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()

        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        pageModifier = PageModifier(webView)
        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                pageModifier?.waitPageFinished()
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return false //false is the default value and is here for clarity
            }
        })

        webView.loadUrl("https://borssnack.di.se")
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // The default of true covers the first launch, when no value is saved yet. onResume also
        // runs right after onCreate, so the first page is loaded and then reloaded with this flag
        // set.
        pageModifier?.forceUpdate = settingsPref.getBoolean("userClosed", true)
        webView.reload()
        // The flag is cleared after reading, so a stop that no onUserLeaveHint preceded saves
        // false.
        userClosed = false
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        settingsPref.edit().putBoolean("userClosed", userClosed).apply();
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        userClosed = true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
