/*
 * Robolectric tests that drive MainActivity through its lifecycle and inspect its WebView through
 * Robolectric shadows. The first test checks that the launcher opens a full-screen WebView that
 * loads the forum and carries the "Android" bridge. The second checks that the page's forceUpdate
 * flag comes back, with one reload, only when a stop follows a user-leave hint. The third checks
 * that Back walks the WebView history before finishing the activity. Each test builds its own
 * activity, so the tests share no state.
 */
package com.garlelix.borssnack

import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherOpensForumFullScreen() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        // The WebView must be the first child of the content frame, so it has to be the content
        // view itself rather than nested inside another layout.
        assertSame(webView, activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is CallbackInterface)
        assertEquals("https://borssnack.di.se", shadowOf(webView).lastLoadedUrl)
        // A missing action bar counts as hidden through the elvis default.
        assertFalse(activity.supportActionBar?.isShowing ?: false)
    }

    @Test
    fun forceUpdateOnlyAfterUserLeft() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertTrue(activity.pageModifier!!.forceUpdate)

        // Cleared as the page script's resetForceUpdate does; then Home: the leave hint, then the stop.
        activity.pageModifier!!.forceUpdate = false
        val reloads = shadowOf(activity.webView).reloadInvocations
        // userLeaving() delivers the leave hint before pause, in the same order as pressing Home;
        // restart through resume puts the activity back in the resumed state for the next phase.
        controller.userLeaving().pause().stop().restart().start().resume()
        assertTrue(activity.pageModifier!!.forceUpdate)
        // Exactly one reload is expected for that return.
        assertEquals(reloads + 1, shadowOf(activity.webView).reloadInvocations)

        // Screen off: a stop with no leave hint.
        controller.pause().stop().restart().start().resume()
        // The flag was true just before this cycle, so a stop without the leave hint must leave it
        // cleared, not merely unchanged.
        assertFalse(activity.pageModifier!!.forceUpdate)
    }

    @Test
    fun backWalksPageHistoryThenLeaves() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Two entries give the page exactly one step back.
        shadowOf(activity.webView).pushEntryToHistory("https://borssnack.di.se")
        shadowOf(activity.webView).pushEntryToHistory("https://borssnack.di.se/thread")

        pressBack(activity)
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        pressBack(activity)
        // With one entry left there is no history to go back through, so goBack is not called
        // again and Back finishes the activity instead.
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    /**
     * Sends a down event and then an up event, as a real key press does, so handling tied to
     * either phase is reached.
     */
    private fun pressBack(activity: MainActivity) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }
}
