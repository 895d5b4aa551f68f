/*
 * For each flag value, the test writes the posted script as force-true.js or force-false.js under
 * target/page-script. It then runs Node's built-in test runner with PAGE_SCRIPTS pointing at that
 * directory and fails on a non-zero exit.
 */
package com.garlelix.borssnack

import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric's WebView runs no JavaScript, so the script that MainActivity's PageModifier posts
 * after a page load, with forceUpdate true and false, is saved and run by src/test/js in jsdom.
 */
@RunWith(RobolectricTestRunner::class)
class PageScriptTest {
    @Test
    fun pageScriptDoesItsJobsInJsdom() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val scripts = File("target/page-script").apply { mkdirs() }
        for (forceUpdate in listOf(true, false)) {
            activity.pageModifier!!.forceUpdate = forceUpdate
            shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, "https://borssnack.di.se")
            shadowOf(Looper.getMainLooper()).idle()
            // Removing the scheme prefix leaves plain JavaScript that Node can load.
            File(scripts, "force-$forceUpdate.js").writeText(shadowOf(activity.webView).lastLoadedUrl.removePrefix("javascript:"))
        }

        // Needs node on the PATH; if it is missing, start() throws and the test errors out.
        val node = ProcessBuilder("node", "--test", "--test-reporter=spec", "src/test/js/page-script.test.js")
            .redirectErrorStream(true)
            .apply { environment()["PAGE_SCRIPTS"] = scripts.path }
            .start()
        // The output is read to the end before waitFor, so a full pipe cannot stall the child
        // process, and it doubles as the assertion message.
        val output = node.inputStream.bufferedReader().readText()
        println(output)
        assertEquals(output, 0, node.waitFor())
    }
}
