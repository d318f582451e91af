/*
 * Checks app start-up by launching through the console, optionally with an intent given as JSON,
 * running further console commands, and asserting on the printed lines collected in lines. JS
 * events appear as lines of the form event name argument. For navigateTo, the argument is a route
 * whose ?data= query carries a Base64-encoded JSON payload, which payload decodes. The order of
 * lines matters as well as their content: one test compares a navigateTo line's position with the
 * ready line, and others count navigateTo events after waiting to prove nothing is emitted twice.
 */
package com.alrolio

import android.graphics.drawable.ColorDrawable
import android.util.Base64
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : ConsoleTest() {

    /**
     * Matches on the name plus a trailing space, so an event whose name merely starts with the
     * given name is not counted.
     */
    private fun events(name: String) = lines.filter { it.startsWith("event $name ") }

    /**
     * Takes everything after ?data=, drops the closing quote the console prints around the route,
     * then Base64-decodes it into the JSON payload.
     */
    private fun payload(event: String): JSONObject =
        JSONObject(String(Base64.decode(event.substringAfter("?data=").trimEnd('"'), Base64.DEFAULT)))

    @Test
    fun startShowsSplashInAppColorAndLoadsTheAssetBundle() {
        console.launch(null)
        // Branch lines are filtered out so the comparison covers only bundle choice: with no
        // downloaded bundles, the core 1.0.0 asset bundle is loaded and then ready is printed, and
        // nothing else.
        assertEquals(listOf("bundle assets://bundles/core@1.0.0@core.android.bundle", "ready"), lines.filterNot { it.startsWith("branch ") })
        val activity = console.foreground()
        val appColor = ContextCompat.getColor(activity, R.color.appColor)
        assertEquals(appColor, activity.window.statusBarColor)
        // The splash is the first child of the content frame; it is painted in the same app colour
        // as the status bar and shows the app name as its first child.
        val splash = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals(appColor, (splash.background as ColorDrawable).color)
        assertEquals("Alrolio", (splash.getChildAt(0) as TextView).text)
    }

    @Test
    fun shareAndViewIntentsNavigateWithTheirPayload() {
        console.launch(null)
        // An image share with a stream, a PDF view and a text-only share are launched in turn;
        // only the first two lead to navigation, so the text share is expected to produce none.
        run("launch {\"action\":\"android.intent.action.SEND\",\"type\":\"image/png\",\"extras\":{\"android.intent.extra.STREAM\":\"content://media/1\"}}",
            "launch {\"action\":\"android.intent.action.VIEW\",\"type\":\"application/pdf\",\"data\":\"content://docs/7\"}",
            "launch {\"action\":\"android.intent.action.SEND\",\"type\":\"text/plain\",\"extras\":{\"android.intent.extra.TEXT\":\"hi\"}}",
            "wait 500")
        val navigations = events("navigateTo")
        assertEquals(2, navigations.size)
        // Shares route to core/sharing with uri, mimeType and action SHARE, while views route to
        // core/open-media with action VIEW.
        assertTrue(navigations[0].startsWith("event navigateTo \"core/sharing?data="))
        val share = payload(navigations[0])
        assertEquals("content://media/1", share.getString("uri"))
        assertEquals("image/png", share.getString("mimeType"))
        assertEquals("SHARE", share.getString("action"))
        assertTrue(navigations[1].startsWith("event navigateTo \"core/open-media?data="))
        assertEquals("content://docs/7", payload(navigations[1]).getString("uri"))
        assertEquals("VIEW", payload(navigations[1]).getString("action"))
    }

    @Test
    fun notificationPreferencesOpenNotificationSettings() {
        // A MAIN intent with the NOTIFICATION_PREFERENCES category routes to notification-settings
        // with no data payload.
        console.launch("{\"action\":\"android.intent.action.MAIN\",\"categories\":[\"android.intent.category.NOTIFICATION_PREFERENCES\"]}")
        run("wait 500")
        assertEquals(listOf("event navigateTo \"notification-settings\""), events("navigateTo"))
        // Back in the foreground later, the app stays where it is.
        run("start {\"class\":\"com.honeywell.camera.HSMCameraPreview\"}")
        run("back")
        run("wait 500")
        // Still one navigateTo after returning, so the launch intent is not applied a second time
        // on resume.
        assertEquals(1, events("navigateTo").size)
    }

    @Test
    fun deepLinkMadeBeforeTheReactContextIsDeliveredOnceItStarts() {
        console.launch("{\"action\":\"android.intent.action.SEND\",\"type\":\"video/mp4\",\"extras\":{\"android.intent.extra.STREAM\":\"content://media/2\"}}")
        val ready = lines.indexOf("ready")
        assertEquals(1, events("navigateTo").size)
        // The navigateTo line comes before ready, so a link that arrives before the React context
        // exists is held and emitted as the context starts.
        assertTrue(lines.indexOf(events("navigateTo")[0]) < ready)
        run("wait 1000")
        // A further second of waiting adds no second navigateTo, so the held link is delivered
        // only once.
        assertEquals(1, events("navigateTo").size)
    }

    @Test
    fun newIntentsWhileRunningAreHandled() {
        console.launch(null)
        // openAuth is given example.test and /cb; the following VIEW intent to that host and path
        // settles the auth call as success instead of navigating, while the SEND intent after it
        // navigates.
        run("call IxraVexManager.openAuth [\"https://auth.test/login\",\"example.test\",\"/cb\",{}]",
            "intent {\"action\":\"android.intent.action.VIEW\",\"data\":\"https://example.test/cb?code=1\"}",
            "intent {\"action\":\"android.intent.action.SEND\",\"type\":\"image/jpeg\",\"extras\":{\"android.intent.extra.STREAM\":\"content://media/3\"}}",
            "wait 300")
        assertTrue(lines.contains("resolve {\"type\":\"success\",\"url\":\"https://example.test/cb?code=1\"}"))
        // single() fails unless exactly one navigateTo was emitted, the one for the image share.
        assertEquals("content://media/3", payload(events("navigateTo").single()).getString("uri"))
    }

    @Test
    fun configurationChangeIsBroadcast() {
        console.launch(null)
        // config +land changes orientation; the change must reach JS as an onConfigurationChanged
        // broadcast.
        run("config +land")
        assertTrue(lines.contains("broadcast onConfigurationChanged"))
    }

    @Test
    fun multiBundleLoaderPicksTheBundlePerCoreModule() {
        console.launch(null)
        // Downloaded bundles live in filesDir/bundles and are named module@version@file; they
        // compete with the asset bundle on each reload.
        val dir = File(console.app().filesDir, "bundles").apply { mkdirs() }
        fun loaded(): List<String> = console.host().loadedBundles

        // A bundle for another module never replaces core's bundle.
        File(dir, "other@9.0.0@x.bundle").writeText("//")
        // Older, equal and unparsable versions each leave the 1.0.0 asset in use; each file is
        // deleted before the next case so the cases do not affect one another.
        for (older in listOf("core@0.9.0@core.android.bundle", "core@1.0.0@core.android.bundle", "core@bad@core.android.bundle")) {
            File(dir, older).writeText("//")
            run("reload")
            assertEquals(listOf("assets://bundles/core@1.0.0@core.android.bundle"), loaded())
            File(dir, older).delete()
        }
        // A strictly newer 1.2.0 in the directory wins over the 1.0.0 asset.
        File(dir, "core@1.2.0@core.android.bundle").writeText("//")
        run("reload")
        assertEquals(listOf("${dir.path}/core@1.2.0@core.android.bundle"), loaded())

        // A bundle in the dev subdirectory is chosen even at version 0.0.1, so dev is preferred
        // over a newer version.
        File(dir, "dev").mkdirs()
        File(dir, "dev/core@0.0.1@core.android.bundle").writeText("//")
        run("reload")
        assertEquals(listOf("${dir.path}/dev/core@0.0.1@core.android.bundle"), loaded())
    }
}
