/*
 * Wraps the native Rime engine for the keyboard. Each query, typing, selection and prediction call
 * first runs initialize, which copies the bundled shared assets into app storage when the marker
 * is stale and then starts the native engine. That setup is retried on later calls until it
 * succeeds. Calls check their arguments, forward them to the native bridge, and turn its packed
 * string arrays into lists, panels or selection results. Native exceptions are caught and replaced
 * by an empty result or null. nativeInitialized is the shared state: reset and destroy do nothing
 * until it is true.
 */
package com.talvirix.keyboard.ime.engine.rime

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

internal class RimeBridge(
    private val context: Context,
) : RimeEngineBridge {
    /**
     * Becomes true only when nativeInit returns true, so a failed start makes the next call repeat
     * the asset check and nativeInit.
     */
    private var nativeInitialized = false
    /**
     * Lazy, and null when rime_jni failed to load, so the native object is only built once the
     * library is known to be present.
     */
    private val nativeBridge: NativeRimeBridge? by lazy {
        takeIf { nativeLoaded }?.let { NativeRimeBridge() }
    }

    override fun initialize(): Boolean {
        if (nativeInitialized) return true
        if (!nativeLoaded) return false

        val sharedDir = context.filesDir.resolve("rime_shared")
        val userDir = context.filesDir.resolve("rime_user")
        sharedDir.mkdirs()
        userDir.mkdirs()
        // Assets are synced before nativeInit so the engine opens a populated shared directory; a
        // failed sync is only logged, and init still goes ahead.
        syncSharedDataAssets(sharedDir)
        nativeInitialized = runCatching {
            nativeBridge?.nativeInit(sharedDir.absolutePath, userDir.absolutePath) == true
        }.onFailure { error ->
            Log.e(TAG, "Rime native init failed", error)
        }.getOrDefault(false)
        return nativeInitialized
    }

    override fun queryCandidates(input: String, startIndex: Int, maxCandidates: Int): List<String> {
        // Blank input, a negative start index or a non-positive count returns an empty list
        // without reaching native code.
        if (!initialize() || input.isBlank() || startIndex < 0 || maxCandidates <= 0) return emptyList()

        return runCatching {
            nativeBridge?.nativeQueryCandidates(input, startIndex, maxCandidates)?.toList() ?: emptyList()
        }.onFailure { error ->
            Log.w(TAG, "Rime query failed", error)
        }.getOrDefault(emptyList())
    }

    override fun getSessionCandidates(startIndex: Int, maxCandidates: Int): List<String> {
        if (!initialize() || startIndex < 0 || maxCandidates <= 0) return emptyList()

        return runCatching {
            // Takes no input text, so the list comes from whatever state the native session holds.
            nativeBridge?.nativeGetSessionCandidates(startIndex, maxCandidates)?.toList() ?: emptyList()
        }.onFailure { error ->
            Log.w(TAG, "Rime session candidate query failed", error)
        }.getOrDefault(emptyList())
    }

    override fun typeText(text: String, maxCandidates: Int): RimeInputPanel {
        // Whitespace-only text is never sent to the engine; it yields the default empty panel.
        if (!initialize() || text.isBlank() || maxCandidates <= 0) return RimeInputPanel()

        return runCatching {
            nativeBridge?.nativeTypeText(text, maxCandidates)?.toInputPanel() ?: RimeInputPanel()
        }.onFailure { error ->
            Log.w(TAG, "Rime typeText failed", error)
        }.getOrDefault(RimeInputPanel())
    }

    override fun backspace(maxCandidates: Int): RimeInputPanel {
        if (!initialize() || maxCandidates <= 0) return RimeInputPanel()

        return runCatching {
            nativeBridge?.nativeBackspace(maxCandidates)?.toInputPanel() ?: RimeInputPanel()
        }.onFailure { error ->
            Log.w(TAG, "Rime backspace failed", error)
        }.getOrDefault(RimeInputPanel())
    }

    override fun selectCandidate(candidateIndex: Int, maxCandidates: Int): RimeSelectionResult? {
        // Bad arguments give null, the same value a failed or short native result produces below.
        if (!initialize() || candidateIndex < 0 || maxCandidates <= 0) return null

        val packed = runCatching {
            nativeBridge?.nativeSelectCandidate(candidateIndex, maxCandidates)?.toList().orEmpty()
        }.onFailure { error ->
            Log.w(TAG, "Rime select failed", error)
        }.getOrDefault(emptyList())
        // The array is [committed, remaining input, candidates...]. Fewer than two entries, including
        // after a native failure, gives null.
        if (packed.size < 2) return null
        return RimeSelectionResult(
            committedText = packed[0],
            remainingInput = packed[1],
            remainingCandidates = packed.drop(2),
        )
    }

    override fun predict(previousText: String, maxCandidates: Int): List<String> {
        if (!initialize() || previousText.isBlank() || maxCandidates <= 0) return emptyList()

        return runCatching {
            nativeBridge?.nativePredict(previousText, maxCandidates)?.toList() ?: emptyList()
        }.onFailure { error ->
            Log.w(TAG, "Rime predict failed", error)
        }.getOrDefault(emptyList())
    }

    override fun reset() {
        // With no successful init there is nothing native to reset; any exception from nativeReset
        // is discarded.
        if (!nativeInitialized) return
        runCatching { nativeBridge?.nativeReset() }
    }

    override fun destroy() {
        if (!nativeInitialized) return
        runCatching { nativeBridge?.nativeDestroy() }
            .onFailure { error ->
                Log.w(TAG, "Rime destroy failed", error)
            }
        // Cleared even when nativeDestroy threw, so a later initialize repeats the asset check and
        // nativeInit.
        nativeInitialized = false
    }

    // The native side packs three header fields ahead of the candidate list.
    private fun Array<String>.toInputPanel(): RimeInputPanel {
        // Fewer than three fields gives an empty panel. For example, ["ni", "", "1", "你", "呢"]
        // gives raw input "ni", display "ni" (blank falls back to the raw input), composing true
        // and candidates ["你", "呢"]. Only "1" counts as true.
        if (size < PANEL_HEADER_SIZE) return RimeInputPanel()
        val rawInput = this[0]
        val displayText = this[1].ifBlank { rawInput }
        val isComposing = this[2] == "1"
        return RimeInputPanel(
            rawInput = rawInput,
            displayText = displayText,
            candidates = drop(PANEL_HEADER_SIZE),
            isComposing = isComposing,
        )
    }

    private fun syncSharedDataAssets(sharedDir: File) {
        // A matching marker with every required file present skips the copy, so ordinary starts do
        // not rewrite assets.
        if (
            RimeAssetSyncMarker.isCurrent(
                sharedDir = sharedDir,
                version = RIME_ASSET_VERSION,
                requiredRelativePaths = RIME_REQUIRED_SHARED_FILES,
            )
        ) return
        runCatching {
            // The directory is emptied first so files removed from the bundle do not linger. The
            // marker is written last, so a copy that throws partway leaves no marker and the next
            // initialize copies again.
            sharedDir.deleteRecursively()
            sharedDir.mkdirs()
            copyAssetTree(RIME_SHARED_ASSET_PATH, sharedDir)
            RimeAssetSyncMarker.writeCurrent(sharedDir, RIME_ASSET_VERSION)
        }.onFailure { error ->
            Log.e(TAG, "Failed to sync Rime assets", error)
        }
    }

    private fun copyAssetTree(assetPath: String, targetDir: File) {
        // AssetManager.list gives no children for a plain file, and orEmpty turns null into an
        // empty array, so an empty listing is copied as a single file.
        val children = context.assets.list(assetPath).orEmpty()
        if (children.isEmpty()) {
            copyAssetFile(assetPath, targetDir)
            return
        }

        targetDir.mkdirs()
        children.forEach { child ->
            val childAssetPath = "$assetPath/$child"
            val target = File(targetDir, child)
            // Each child is listed again to choose between a direct file copy and recursing into a
            // subdirectory.
            if (context.assets.list(childAssetPath).orEmpty().isEmpty()) {
                copyAssetFile(childAssetPath, target)
            } else {
                copyAssetTree(childAssetPath, target)
            }
        }
    }

    private fun copyAssetFile(assetPath: String, targetFile: File) {
        try {
            targetFile.parentFile?.mkdirs()
            context.assets.open(assetPath).use { input ->
                FileOutputStream(targetFile).use { output -> input.copyTo(output) }
            }
        } catch (error: IOException) {
            Log.e(TAG, "Failed to copy Rime asset: $assetPath", error)
            // Rethrown so the whole sync fails before the marker is written.
            throw error
        }
    }

    companion object {
        private const val TAG = "RimeBridge"
        private const val RIME_SHARED_ASSET_PATH = "rime/shared"
        private const val PANEL_HEADER_SIZE = 3
        /**
         * Stored in the marker after a successful copy; changing this string makes isCurrent fail
         * and forces a full recopy on the next initialize.
         */
        private const val RIME_ASSET_VERSION = "rime_ice_mobile_2026_11_10_country_flag_policy_1"
        /**
         * Every path here must exist as a file under the shared directory for the marker to count
         * as current.
         */
        private val RIME_REQUIRED_SHARED_FILES = listOf(
            "default.yaml",
            "rime_ice_mobile.schema.yaml",
            "rime_ice_mobile.dict.yaml",
            "cn_dicts/8105.dict.yaml",
            "cn_dicts/base.dict.yaml",
            "cn_dicts/ext.dict.yaml",
            "region_common.dict.yaml",
            "uyghur_name_common.dict.yaml",
            "essay.txt",
        )
        /**
         * Evaluated once, when the companion is first used; a load failure is caught, so
         * initialize returns false instead of crashing.
         */
        private val nativeLoaded: Boolean = runCatching {
            System.loadLibrary("rime_jni")
            true
        }.getOrDefault(false)
    }
}
