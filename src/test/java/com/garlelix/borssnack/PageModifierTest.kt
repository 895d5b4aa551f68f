/*
 * Tests the tie between MainActivity's page-load hook and its JavaScript bridge. onPageFinished
 * posts a javascript: URL whose script embeds the current forceUpdate value as a literal. The
 * bridge registered as "Android" shares the activity's PageModifier and writes log lines under its
 * LOGTAG.
 */
package com.garlelix.borssnack

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PageModifierTest {
    @Test
    fun pageLoadRunsScriptWithForceUpdate() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.webView)
        val bridge = webView.getJavascriptInterface("Android") as CallbackInterface

        webView.webViewClient.onPageFinished(activity.webView, "https://borssnack.di.se")
        // The script is posted rather than loaded at once, so until the main looper runs, the last
        // URL is still the page.
        assertEquals("https://borssnack.di.se", webView.lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(webView.lastLoadedUrl.startsWith("javascript:"))
        // A forceUpdate of true appears in the script as the literal condition if(true).
        assertTrue(webView.lastLoadedUrl.contains("if(true)"))

        // Clearing the flag through the bridge makes the next load embed if(false).
        bridge.resetForceUpdate()
        webView.webViewClient.onPageFinished(activity.webView, "https://borssnack.di.se")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(webView.lastLoadedUrl.contains("if(false)"))
    }

    @Test
    fun bridgeIsJoinedToActivityAndLogs() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = shadowOf(activity.webView).getJavascriptInterface("Android") as CallbackInterface
        assertSame(activity.pageModifier, bridge.pageModifier)

        bridge.log("markNewThreads")
        bridge.manualReloadStarted()
        // The list comparison checks order as well as content; manualReloadStarted logs the fixed
        // text "reload pressed".
        assertEquals(listOf("markNewThreads", "reload pressed"), ShadowLog.getLogsForTag(bridge.LOGTAG).map { it.msg })
    }
}
