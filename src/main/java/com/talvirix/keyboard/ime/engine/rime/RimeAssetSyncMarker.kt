/*
 * Decides whether the Rime shared data directory already holds the expected bundled assets. A
 * version string is kept in a hidden marker file, and every listed required file must also exist.
 * writeCurrent records the version once a copy has finished.
 */
package com.talvirix.keyboard.ime.engine.rime

import java.io.File

internal object RimeAssetSyncMarker {
    private const val MARKER_FILE = ".katip_rime_assets_version"

    fun isCurrent(sharedDir: File, version: String, requiredRelativePaths: List<String>): Boolean {
        if (!sharedDir.isDirectory) {
            return false
        }
        // A missing or unreadable marker reads as null, so it never matches the version.
        if (sharedDir.resolve(MARKER_FILE).readTextOrNull() != version) {
            return false
        }
        return requiredRelativePaths.all { relativePath ->
            sharedDir.resolvePath(relativePath).isFile
        }
    }

    fun writeCurrent(sharedDir: File, version: String) {
        sharedDir.mkdirs()
        sharedDir.resolve(MARKER_FILE).writeText(version)
    }

    private fun File.readTextOrNull(): String? {
        return runCatching { readText() }.getOrNull()
    }

    private fun File.resolvePath(relativePath: String): File {
        var file = this
        // Each '/'-separated segment is resolved in turn, so nested paths such as
        // cn_dicts/base.dict.yaml reach their subdirectory.
        relativePath.split('/').forEach { segment -> file = file.resolve(segment) }
        return file
    }
}
