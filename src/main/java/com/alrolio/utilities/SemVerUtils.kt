/*
 * Orders dotted version strings by comparing their numeric parts left to right. compareVersions
 * holds the rules and answers with a VersionComparison; SemVer wraps a string so those rules work
 * through Kotlin's comparison operators, and getLargerVersion uses it to pick between two strings.
 * Empty strings and strings whose first three parts are not all digits are never ranked: they
 * always make the second argument win.
 */
package com.alrolio.utilities

import com.fullstory.FS

object SemVerUtils {
    
    private const val LOG_TAG = "SemVerUtils"

    /**
     * equals and hashCode come from the raw string while compareTo is numeric, so "1.0.0" and
     * "1.00.0" compare as 0 yet are not equal. With an empty or invalid side, compareTo returns -1
     * in both directions, because the second operand is always preferred.
     */
    data class SemVer(val version: String) : Comparable<SemVer> {
        override fun compareTo(other: SemVer): Int {
            FS.log_d(LOG_TAG, "SemVer.compareTo: '$version' vs '${other.version}'")
            return when (compareVersions(version, other.version)) {
                VersionComparison.VERSION1_GREATER -> {
                    FS.log_d(LOG_TAG, "SemVer result: $version > ${other.version}")
                    1
                }
                VersionComparison.VERSION2_GREATER -> {
                    FS.log_d(LOG_TAG, "SemVer result: $version < ${other.version}")
                    -1
                }
                VersionComparison.EQUAL -> {
                    FS.log_d(LOG_TAG, "SemVer result: $version == ${other.version}")
                    0
                }
            }
        }
        
        override fun toString(): String = version
    }

    enum class VersionComparison {
        VERSION1_GREATER,
        VERSION2_GREATER,
        EQUAL
    }

    fun String.semver(): SemVer = SemVer(this)

    fun compareVersions(version1: String, version2: String): VersionComparison {
        FS.log_d(LOG_TAG, "Comparing versions - v1: '$version1', v2: '$version2'")
        
        val v1HasVersion = version1.isNotEmpty()
        val v2HasVersion = version2.isNotEmpty()
        
        FS.log_d(LOG_TAG, "Version status - v1HasVersion: $v1HasVersion, v2HasVersion: $v2HasVersion")
        
        // If either version is empty, prefer version2
        if (!v1HasVersion || !v2HasVersion) {
            FS.log_d(LOG_TAG, "One or both versions empty, preferring version 2, returning VERSION2_GREATER")
            return VersionComparison.VERSION2_GREATER
        }

        // From here on, both versions should have something

        // A valid version should have a numeric leading part of 3 elements
        // Otherwise, it's not a valid version
        val version1Components = version1.split(".")
        val version2Components = version2.split(".")
        
        FS.log_d(LOG_TAG, "Version components - v1: $version1Components, v2: $version2Components")
        
        // If one of the versions is not a valid semver, prefer version2
        val version1Has3ValidComponents = version1Components.size >= 3 &&
            version1Components.take(3).all { component -> component.all { it.isDigit() } }
        val version2Has3ValidComponents = version2Components.size >= 3 &&
            version2Components.take(3).all { component -> component.all { it.isDigit() } }
        
        FS.log_d(LOG_TAG, "Version validity - v1Valid: $version1Has3ValidComponents, v2Valid: $version2Has3ValidComponents")
        
        if (!version1Has3ValidComponents || !version2Has3ValidComponents) {
            FS.log_d(LOG_TAG, "One or both versions invalid, preferring version 2, returning VERSION2_GREATER")
            return VersionComparison.VERSION2_GREATER
        }

        val minLength = Math.min(version1Components.size, version2Components.size)
        FS.log_d(LOG_TAG, "Comparing $minLength version components")
        
        for (i in 0 until minLength) {
            // The ?: 0 fallback turns empty parts, non-numeric trailing parts and values too large
            // for Int into 0; e.g. "1.2.3.beta" is read as 1.2.3.0.
            val num1 = version1Components[i].toIntOrNull() ?: 0
            val num2 = version2Components[i].toIntOrNull() ?: 0
            
            FS.log_d(LOG_TAG, "Component $i - v1: $num1, v2: $num2")
            
            when {
                num1 > num2 -> {
                    FS.log_d(LOG_TAG, "v1 > v2, returning VERSION1_GREATER")
                    return VersionComparison.VERSION1_GREATER
                }
                num1 < num2 -> {
                    FS.log_d(LOG_TAG, "v1 < v2, returning VERSION2_GREATER")
                    return VersionComparison.VERSION2_GREATER
                }
            }
        }

        // If all compared components are equal, the version with more components is greater
        when {
            version1Components.size > version2Components.size -> {
                FS.log_d(LOG_TAG, "v1 has more components, returning VERSION1_GREATER")
                return VersionComparison.VERSION1_GREATER
            }
            version1Components.size < version2Components.size -> {
                FS.log_d(LOG_TAG, "v1 has fewer components, returning VERSION2_GREATER")
                return VersionComparison.VERSION2_GREATER
            }
            else -> {
                FS.log_d(LOG_TAG, "Versions are equal, returning EQUAL")
                return VersionComparison.EQUAL
            }
        }
    }

    /**
     * Returns one of the two input strings unchanged; ties give version1, and anything
     * compareVersions treats as invalid gives version2, so ("abc", "1.0.0") and ("1.0.0", "abc")
     * both return their second argument.
     */
    fun getLargerVersion(version1: String, version2: String): String {
        FS.log_d(LOG_TAG, "Getting larger version between '$version1' and '$version2'")
        
        val v1 = version1.semver()
        val v2 = version2.semver()
        
        val result = when {
            v1 > v2 -> {
                FS.log_d(LOG_TAG, "Version1 is larger, returning '$version1'")
                version1
            }
            v1 < v2 -> {
                FS.log_d(LOG_TAG, "Version2 is larger (or preferred), returning '$version2'")
                version2
            }
            else -> {
                FS.log_d(LOG_TAG, "Versions are equal, returning '$version1'")
                version1
            }
        }
        
        FS.log_d(LOG_TAG, "Larger version result: '$result'")
        return result
    }
}
