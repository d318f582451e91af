/*
 * Checks the dynamic feature installer module through console calls and the
 * dynamicFeatureInstallState events it emits. statuses reduces those events to their status values
 * in order. A feature already present reports READY with session -1 and makes the modules of its
 * packages callable. A feature that must be installed goes from PENDING through a confirmation
 * activity and download states.
 */
package com.alrolio.nativecomponents.dynamicfeatures

import com.alrolio.ConsoleTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DynamicFeaturesTest : ConsoleTest() {

    /**
     * Cuts out the text between "status":" and the next quote; an event containing
     * "status":"READY" gives READY.
     */
    private fun statuses(out: List<String>) = out.filter { it.startsWith("event dynamicFeatureInstallState") }
        .map { it.substringAfter("\"status\":\"").substringBefore('"') }

    @Test
    fun installedFromGooglePlayOnlyWhenTheStoreInstalledIt() {
        console.launch(null)
        assertEquals(listOf("resolve false"), run("call DynamicFeatureInstaller.isInstalledFromGooglePlay []"))
        // com.android.vending is the Play Store's package; before it is set as installer the call
        // resolves false.
        @Suppress("DEPRECATION") console.app().packageManager.setInstallerPackageName("com.alrolio", "com.android.vending")
        assertEquals(listOf("resolve true"), run("call DynamicFeatureInstaller.isInstalledFromGooglePlay []"))
    }

    @Test
    fun posFeatureRegistersItsPackagesAndTheirModulesBecomeCallable() {
        console.launch(null)
        // Before the feature is checked, the printer module is unknown and the call prints an
        // error rather than a reject.
        assertTrue(run("call EscPosPrinter.getStatus [\"x\"]").single().startsWith("error java.lang.IllegalArgumentException: no module"))
        val out = run("call DynamicFeatureInstaller.isDynamicFeatureInstalled [\"feature_pos_hardware\"]", "wait 100")
        // Checking the present feature resolves true and then emits READY with session -1; from
        // then on the modules in its packages answer.
        assertEquals("resolve true", out[0])
        assertTrue(out[1].startsWith("event dynamicFeatureInstallState {\"sessionId\":-1,\"featureName\":\"feature_pos_hardware\",\"status\":\"READY\""))
        assertEquals(listOf("reject 7 No printer x"), run("call EscPosPrinter.getStatus [\"x\"]"))
        assertEquals(listOf("event onInitialized {}", "return null"), run("call PaymentTerminal.initializeTerminal []"))
        assertEquals(listOf("resolve \"successfully started with startForegroundService\""), run("call CaptureSdk.startCaptureService []"))
        assertEquals(listOf("resolve false"), run("call DynamicFeatureInstaller.isDynamicFeatureInstalled [\"feature_unknown\"]"))

        val again = run("call DynamicFeatureInstaller.requestDynamicFeatureInstall [\"feature_pos_hardware\"]", "wait 100")
        // Requesting an install of a feature that is already there resolves -1 and reports READY
        // only.
        assertEquals("resolve -1", again[0])
        assertEquals(listOf("READY"), statuses(again))
    }

    @Test
    fun featureNotInThisBuildInstallsButWaitsForItsProvider() {
        console.launch(null)
        val started = run("call DynamicFeatureInstaller.requestDynamicFeatureInstall [\"feature_demo\"]", "wait 150")
        // The session id is the resolved value, reused for confirmation below; the first status is
        // PENDING.
        val session = started[0].removePrefix("resolve ")
        assertEquals(listOf("PENDING"), statuses(started))
        val confirmed = run("call DynamicFeatureInstaller.startDynamicFeatureInstallConfirmation [$session]")
        assertEquals("resolve true", confirmed[0])
        // With a live session, confirmation starts the split-install CONFIRM activity; session 999
        // has no state and rejects.
        assertTrue(confirmed[1].startsWith("started {\"action\":\"com.google.android.play.core.splitinstall.CONFIRM\""))
        assertEquals(listOf("reject CONFIRMATION_FAILED Missing activity or session state"),
            run("call DynamicFeatureInstaller.startDynamicFeatureInstallConfirmation [999]"))
        val rest = run("wait 1000")
        // Status events follow: DOWNLOADING twice, DOWNLOADED and INSTALLING;
        // isDynamicFeatureInstalled then resolves true.
        assertEquals(listOf("DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "INSTALLING"), statuses(rest))
        assertEquals(listOf("resolve true"), run("call DynamicFeatureInstaller.isDynamicFeatureInstalled [\"feature_demo\"]"))
    }
}
