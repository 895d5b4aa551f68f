/*
 * Provides methods that page JavaScript calls through window.Android; PageModifier registers it,
 * and its script calls resetForceUpdate to clear forceUpdate after one use.
 */
package com.garlelix.borssnack

import android.util.Log
import android.webkit.JavascriptInterface

class CallbackInterface(val pageModifier: PageModifier) {
    val LOGTAG = "CallbackInterface"

    @JavascriptInterface
    fun log(str: String) {
        Log.d(LOGTAG, str)
    }

    @JavascriptInterface
    fun manualReloadStarted() {
        Log.e(LOGTAG, "reload pressed")
    }

    @JavascriptInterface
    fun resetForceUpdate() {
        pageModifier.forceUpdate = false
    }
}
