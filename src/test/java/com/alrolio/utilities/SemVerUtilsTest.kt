/*
 * Pins down how SemVerUtils compares dotted version strings. Parts compare as numbers, so 1.10.0
 * beats 1.9.0, and a version with an extra part beats its equal prefix. An empty or unparsable
 * operand, including 2.0 with only two parts, always yields VERSION2_GREATER. getLargerVersion
 * follows that rule, returning the second argument whenever either is invalid.
 */
package com.alrolio.utilities

import com.alrolio.utilities.SemVerUtils.VersionComparison.EQUAL
import com.alrolio.utilities.SemVerUtils.VersionComparison.VERSION1_GREATER
import com.alrolio.utilities.SemVerUtils.VersionComparison.VERSION2_GREATER
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SemVerUtilsTest {
    @Test
    fun comparesVersions() {
        assertEquals(EQUAL, SemVerUtils.compareVersions("1.2.3", "1.2.3"))
        assertEquals(VERSION1_GREATER, SemVerUtils.compareVersions("1.3.0", "1.2.9"))
        assertEquals(VERSION2_GREATER, SemVerUtils.compareVersions("1.2.3", "2.0.0"))
        assertEquals(VERSION1_GREATER, SemVerUtils.compareVersions("1.10.0", "1.9.0"))
        assertEquals(VERSION1_GREATER, SemVerUtils.compareVersions("1.2.3.1", "1.2.3"))
        assertEquals(VERSION2_GREATER, SemVerUtils.compareVersions("1.2.3", "1.2.3.1"))
    }

    @Test
    fun emptyOrInvalidOperandsPreferVersion2() {
        assertEquals(VERSION2_GREATER, SemVerUtils.compareVersions("", "1.0.0"))
        assertEquals(VERSION2_GREATER, SemVerUtils.compareVersions("2.0.0", ""))
        assertEquals(VERSION2_GREATER, SemVerUtils.compareVersions("2.0.0", "1.x.0"))
        assertEquals(VERSION2_GREATER, SemVerUtils.compareVersions("2.0", "1.0.0"))
    }

    @Test
    fun largerVersion() {
        assertEquals("1.10.0", SemVerUtils.getLargerVersion("1.9.0", "1.10.0"))
        assertEquals("2.0.0", SemVerUtils.getLargerVersion("2.0.0", "1.0.0"))
        assertEquals("bad", SemVerUtils.getLargerVersion("1.0.0", "bad"))
        assertEquals("1.0.0", SemVerUtils.getLargerVersion("", "1.0.0"))
    }
}
