/*
 * Drives native React modules through console call commands and checks the resolve, reject, return
 * and started lines they print. One test reads the BrandedApps constants and the order in which a
 * meta-site id is chosen. Another settles an auth-tab flow by activity result, redirect intent,
 * cancel or close. The rest cover copying picked media into private storage, deleting copies,
 * releasing persisted URI grants, and sharing a view's image through a chooser with its cached
 * file removed on its own result. recording builds a Promise that writes the same resolve or
 * reject text into a list, for modules called directly rather than through the console.
 */
package com.alrolio.nativecomponents

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import com.alrolio.ConsoleTest
import com.alrolio.console.DeviceContentResolver
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.ixravex.IxraVexModule
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [DeviceContentResolver::class])
class ModulesTest : ConsoleTest() {

    /**
     * Prints constants for the module and parses the JSON after the prefix; single() requires
     * exactly one printed line.
     */
    private fun constants(module: String) = JSONObject(run("constants $module").single().removePrefix("constants "))

    @Test
    fun brandedAppsMsidComesFromLaunchArgsThenStoredOverrideThenResource() {
        console.launch(null)
        val constants = constants("BrandedApps")
        // The key set must match exactly, so adding or dropping a constant breaks this check.
        assertEquals(setOf("msid", "googleClientId", "siteUrl", "iconUrl", "iconAsset", "color"), constants.keys().asSequence().toSet())
        assertEquals("", constants.getString("msid"))
        // Precedence, as traced below: the stored override from overrideMetaSiteId applies with no
        // launch argument; a nested launchArgs.metaSiteOverride beats it; a top-level
        // metaSiteOverride in the extras beats the nested one.
        assertEquals(listOf("resolve \"\""), run("call BrandedApps.overrideMetaSiteId [\"abc\"]"))
        assertEquals("abc", constants("BrandedApps").getString("msid"))
        run("launch {\"extras\":{\"launchArgs\":{\"metaSiteOverride\":\"nested\"}}}")
        assertEquals("nested", constants("BrandedApps").getString("msid"))
        run("launch {\"extras\":{\"metaSiteOverride\":\"top\",\"launchArgs\":{\"metaSiteOverride\":\"nested\"}}}")
        assertEquals("top", constants("BrandedApps").getString("msid"))
        // Launching with no extras and overriding with null takes the id back to the empty
        // default, so null clears the stored override.
        run("launch {}", "call BrandedApps.overrideMetaSiteId [null]")
        assertEquals("", constants("BrandedApps").getString("msid"))
    }

    /**
     * The redirect host and path given to openAuth, example.test and /cb, are what the URL in
     * success matches.
     */
    private val openAuth = "call IxraVexManager.openAuth [\"https://auth.test/login\",\"example.test\",\"/cb\",{}]"
    private val success = "resolve {\"type\":\"success\",\"url\":\"https://example.test/cb?code=1\"}"

    @Test
    fun ixraVexAuthTabSettlesOnResultRedirectOrCancel() {
        console.launch(null)
        // isAvailable resolves false here, yet openAuth below still starts a VIEW of the login
        // URL.
        assertEquals(listOf("resolve false"), run("call IxraVexManager.isAvailable []"))
        assertTrue(run(openAuth).single().startsWith("started {\"action\":\"android.intent.action.VIEW\",\"data\":\"https://auth.test/login\""))
        // Result code -1 is RESULT_OK; its data URL becomes the success payload.
        assertEquals(listOf(success), run("result -1 {\"data\":\"https://example.test/cb?code=1\"}"))
        run(openAuth)
        // A redirect can also arrive as a new VIEW intent rather than an activity result.
        assertEquals(listOf(success), run("intent {\"action\":\"android.intent.action.VIEW\",\"data\":\"https://example.test/cb?code=1\"}"))
        run(openAuth)
        // A cancelled result (0) does not settle at once: nothing has printed by 250 ms, and
        // cancel has resolved by 350 ms.
        assertEquals(listOf<String>(), run("result 0", "wait 250"))
        assertEquals(listOf("resolve {\"type\":\"cancel\"}"), run("wait 100"))
        run(openAuth, "result 0")
        // A redirect intent arriving after result 0 within that delay still settles as success,
        // which the delay allows.
        assertEquals(listOf(success), run("intent {\"action\":\"android.intent.action.VIEW\",\"data\":\"https://example.test/cb?code=1\"}", "wait 500"))
        run(openAuth)
        // closeAuth returns null and resolves the pending call as cancel; the order of the two
        // lines is not fixed, so both sides are sorted.
        assertEquals(listOf("return null", "resolve {\"type\":\"cancel\"}").sorted(), run("call IxraVexManager.closeAuth []").sorted())
    }

    @Test
    fun ixraVexWithoutActivityRejectsAndWithoutLauncherFallsBackToCustomTabs() {
        console.launch(null)
        val lost = mutableListOf<String>()
        // A module on a fresh context has no current activity, so openAuth rejects with
        // NO_ACTIVITY.
        IxraVexModule(ReactApplicationContext(console.app())).openAuth("https://auth.test/login", "example.test", "/cb",
            com.facebook.react.bridge.WritableNativeMap(), recording(lost))
        assertEquals(listOf("reject NO_ACTIVITY No activity available"), lost)

        // Clears the static authTabLauncher by reflection; without it openAuth resolves opened at
        // once and starts a plain VIEW of the login URL.
        IxraVexModule::class.java.getDeclaredField("authTabLauncher").apply { isAccessible = true }.set(null, null)
        val out = run(openAuth)
        assertTrue(out[0].startsWith("resolve {\"type\":\"opened\""))
        assertTrue(out[1].startsWith("started {\"action\":\"android.intent.action.VIEW\",\"data\":\"https://auth.test/login\""))
    }

    @Test
    fun mediaPickerCopiesDeletesAndReleasesGrants() {
        console.launch(null)
        val dir = File(console.app().cacheDir, "in").apply { mkdirs() }
        val a = File(dir, "a.jpg").apply { writeText("A") }
        val b = File(dir, "b.png").apply { writeText("BB") }
        // The middle URI names a missing file. Copies succeed or fail per URI, and uris holds only
        // the successful copies, in input order.
        val copied = JSONObject(run("call MediaPickerModule.copyUrisToPrivateStorage [[\"${Uri.fromFile(a)}\",\"${Uri.fromFile(File(dir, "missing.jpg"))}\",\"${Uri.fromFile(b)}\"]]")
            .single().removePrefix("resolve "))
        assertEquals(2, copied.getInt("success"))
        assertEquals(1, copied.getInt("failed"))
        val copies = copied.getJSONArray("uris")
        assertEquals("A", File(Uri.parse(copies.getString(0)).path!!).readText())
        assertEquals("BB", File(Uri.parse(copies.getString(1)).path!!).readText())
        // The copy keeps the source's .jpg extension.
        assertTrue(copies.getString(0).endsWith(".jpg"))
        // A copy deletes once; a second delete, or a file outside the private directory, returns
        // false and leaves the file in place.
        assertEquals(listOf("resolve true"), run("call MediaPickerModule.deletePrivateFile [\"${copies.getString(0)}\"]"))
        assertEquals(listOf("resolve false"), run("call MediaPickerModule.deletePrivateFile [\"${copies.getString(0)}\"]"))
        assertEquals(listOf("resolve false"), run("call MediaPickerModule.deletePrivateFile [\"${Uri.fromFile(b)}\"]"))
        assertTrue(b.exists())

        val resolver = console.app().contentResolver
        val grants = (1..4).map { Uri.parse("content://media/$it") }
        grants.forEach { resolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        assertEquals(listOf("resolve [\"content://media/1\",\"content://media/2\",\"content://media/3\",\"content://media/4\"]"),
            run("call MediaPickerModule.getPersistedUriPermissions []"))
        assertEquals(listOf("resolve true"), run("call MediaPickerModule.releaseUriPermission [\"content://media/1\"]"))
        // Releasing a grant that is already gone rejects with RELEASE_FAILED.
        assertEquals(listOf("reject RELEASE_FAILED Failed to release URI permission"), run("call MediaPickerModule.releaseUriPermission [\"content://media/1\"]"))
        assertEquals(listOf("resolve {\"success\":1,\"failed\":1}"), run("call MediaPickerModule.releaseUriPermissions [[\"content://media/2\",\"content://media/9\"]]"))
        // Only grants 3 and 4 remain, so releaseAll reports 2 and no persisted grants are left.
        assertEquals(listOf("resolve 2"), run("call MediaPickerModule.releaseAllUriPermissions []"))
        assertEquals(0, resolver.persistedUriPermissions.size)
    }

    @Test
    fun shareImageSharesThePngAndCleansUpOnItsOwnResultOnly() {
        console.launch(null)
        val photo = File(console.app().filesDir, "photo.png")
        photo.outputStream().use { Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // View 4001 holds no image, so shareImage rejects.
        assertEquals(listOf("reject NO_IMAGE No image in view 4001"), run("call ShareUtilsModule.shareImage [4001]"))
        // image 31 followed by a path puts that file's picture into view 31; sharing it starts a
        // chooser.
        assertTrue(run("image 31 $photo", "call ShareUtilsModule.shareImage [31]").single().startsWith("started {\"action\":\"android.intent.action.CHOOSER\""))

        // The chooser wraps the SEND intent in EXTRA_INTENT; its stream is a PNG whose pixels
        // equal the source file's.
        val send = shadowOf(console.foreground()).peekNextStartedActivityForResult().intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val shared = console.app().contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        assertTrue(shared.sameAs(BitmapFactory.decodeFile(photo.path)))
        // The shared file is found in cacheDir under the URI's last path segment.
        val file = File(console.app().cacheDir, uri.lastPathSegment!!)

        // A result for another request code, 7, must leave the shared file in place.
        console.host().currentReactContext!!.onActivityResult(console.foreground(), 7, 0, null)
        assertTrue(file.exists())
        // The share's own result resolves null and deletes the file; a second result finds nothing
        // pending and prints nothing.
        assertEquals(listOf("resolve null"), run("result 0"))
        assertFalse(file.exists())
        assertEquals(listOf<String>(), run("result 0"))
    }

    @Test
    fun springboardShortcutsModuleIsRegisteredUnderItsName() {
        console.launch(null)
        assertNotNull(console.host().getModule("RNSpringboardShortcuts"))
    }

    companion object {
        /**
         * Writes lines in the console's resolve and reject format so direct calls compare with
         * console output; the throwable-only reject records the throwable's message.
         */
        fun recording(into: MutableList<String>) = object : Promise {
            override fun resolve(value: Any?) { into.add("resolve $value") }
            override fun reject(code: String, message: String?) { into.add("reject $code $message") }
            override fun reject(code: String, throwable: Throwable?) { into.add("reject $code ${throwable?.message}") }
            override fun reject(code: String, message: String?, throwable: Throwable?) { into.add("reject $code $message") }
        }
    }
}
