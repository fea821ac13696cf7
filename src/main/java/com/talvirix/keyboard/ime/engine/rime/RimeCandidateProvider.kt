/*
 * Adapts a RIME engine bridge to the Chinese candidate provider contract by turning its string
 * lists and input panels into CandidateItem lists tagged with a source and a native index. Each
 * suspend entry point normalizes pinyin to lowercase a–z and switches to the IO dispatcher. It
 * then initializes the bridge lazily before the first engine call. Selection sends non-RIME
 * candidates to RimeSelectionPlanner and all others to the bridge, then works out the consumed
 * pinyin prefix and either follow-up candidates or associations. When the engine returns nothing,
 * a single FALLBACK item holding the key itself stands in.
 */
package com.talvirix.keyboard.ime.engine.rime

import com.talvirix.keyboard.ime.engine.CandidateItem
import com.talvirix.keyboard.ime.engine.CandidateSource
import com.talvirix.keyboard.ime.engine.ChineseCandidateProvider
import com.talvirix.keyboard.ime.engine.ChineseSessionPanel
import com.talvirix.keyboard.ime.engine.SelectResult
import com.talvirix.keyboard.ime.engine.chinese.PinyinSyllables
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

// Chinese candidate provider backed by a RIME engine bridge.
// Candidate nativeIndex values are the RIME candidate positions (list index + start offset).
class RimeCandidateProvider(
    private val bridge: RimeEngineBridge,
) : ChineseCandidateProvider {
    @Volatile
    private var initialized = false

    override suspend fun getCandidates(input: String, limit: Int): List<CandidateItem> = withContext(Dispatchers.IO) {
        val key = normalizePinyinKey(input)
        // Input with no ASCII letters, such as "123" or only hanzi, normalizes to "" and returns
        // without touching the engine.
        if (key.isBlank() || limit <= 0) {
            return@withContext emptyList()
        }

        ensureInitialized()
        val native = bridge.queryCandidates(key, startIndex = 0, maxCandidates = limit)
        val candidates = native.toCandidateItems(source = CandidateSource.DICTIONARY)
        // For example, if the engine has nothing for "xyz", the result is one FALLBACK item with
        // text "xyz".
        return@withContext if (candidates.isEmpty()) fallbackCandidates(key, limit) else candidates
    }

    override suspend fun typeCharPanel(char: String, limit: Int): ChineseSessionPanel =
        withContext(Dispatchers.IO) {
            // A digit or separator normalizes to "" and is still passed on to typeText.
            val input = normalizePinyinKey(char)
            ensureInitialized()
            bridge.typeText(input, limit).toChineseSessionPanel(limit)
        }

    override suspend fun backspacePanel(limit: Int): ChineseSessionPanel =
        withContext(Dispatchers.IO) {
            ensureInitialized()
            bridge.backspace(limit).toChineseSessionPanel(limit)
        }

    override suspend fun loadMoreCandidates(
        rawInput: String,
        startIndex: Int,
        limit: Int,
    ): List<CandidateItem> = withContext(Dispatchers.IO) {
        val key = normalizePinyinKey(rawInput)
        // The key only guards the call; the candidates come from the current engine session, not
        // from rawInput.
        if (key.isBlank() || startIndex < 0 || limit <= 0) {
            return@withContext emptyList()
        }

        ensureInitialized()
        // The offset makes the indices absolute: with startIndex 20, the first item gets
        // nativeIndex 20.
        return@withContext bridge.getSessionCandidates(startIndex, limit)
            .toCandidateItems(source = CandidateSource.DICTIONARY, nativeIndexOffset = startIndex)
    }

    override suspend fun getAssociations(committedText: String, limit: Int): List<CandidateItem> = withContext(Dispatchers.IO) {
        val context = committedText.trim()
        if (context.isBlank()) {
            return@withContext emptyList()
        }

        ensureInitialized()
        return@withContext bridge.predict(previousText = context, maxCandidates = limit)
            .toCandidateItems(source = CandidateSource.ASSOCIATION)
    }

    override fun getDisplayText(rawInput: String): String = PinyinSyllables.formatDisplayText(normalizePinyinKey(rawInput))

    override fun selectPartialOrFull(
        index: Int,
        rawInput: String,
        candidates: List<CandidateItem>,
    ): SelectResult? {
        // An index outside the list yields null.
        val candidate = candidates.getOrNull(index) ?: return null
        // Candidates that did not come from RIME are committed locally.
        if (candidate.source == CandidateSource.USER_PHRASE ||
            candidate.source == CandidateSource.CLOUD_USER_WORD ||
            candidate.source == CandidateSource.IME_HOT_WORD ||
            candidate.source == CandidateSource.FALLBACK
        ) {
            return RimeSelectionPlanner.planSelection(rawInput, candidate)
        }

        ensureInitialized()
        // Uses the list position when the item carries no nativeIndex.
        val nativeResult = bridge.selectCandidate(candidate.nativeIndex ?: index, maxCandidates = 30)
            ?: return null
        val commitText = nativeResult.committedText.ifNullOrBlank(candidate.text)
        // Null or blank after normalization means the whole input was consumed.
        val remaining = nativeResult.remainingInput.normalizePinyinKeyOrNull()

        return SelectResult(
            committed = commitText,
            remaining = remaining,
            promoteKey = consumedPrefix(rawInput, remaining),
            nextCandidates = if (remaining == null) {
                emptyList()
            } else {
                nativeResult.remainingCandidates.toCandidateItems(source = CandidateSource.DICTIONARY)
            },
            associations = if (remaining == null) {
                // Associations are fetched, blocking, only once nothing remains, with a limit of
                // 10.
                runBlocking { getAssociations(commitText, 10) }
            } else {
                emptyList()
            },
        )
    }

    override suspend fun onCandidateSelected(
        item: CandidateItem,
        context: String,
    ) {
        // No extra handling needed.
    }

    override fun reset() {
        // Engine exceptions are swallowed, and the initialized flag is left unchanged.
        runCatching { bridge.reset() }
    }

    fun shutdown() {
        runCatching { bridge.destroy() }
    }

    private fun ensureInitialized() {
        if (!initialized) {
            initialized = bridge.initialize()
        }
    }

    private fun normalizePinyinKey(input: String): String = input
        .lowercase()
        .replace(" ", "")
        .replace("'", "")
        .filter { it in 'a'..'z' }

    /**
     * Example: rawInput "ni'hao" with remaining "hao" gives key "nihao" and returns "ni". If
     * remaining is not a suffix of the key, the whole key is returned.
     */
    private fun consumedPrefix(rawInput: String, remainingInput: String?): String {
        val key = normalizePinyinKey(rawInput)
        if (remainingInput.isNullOrBlank()) {
            return key
        }

        val remaining = normalizePinyinKey(remainingInput)
        if (remaining.isBlank() || !key.endsWith(remaining)) {
            return key
        }

        return key.dropLast(remaining.length)
    }

    private fun fallbackCandidates(key: String, limit: Int): List<CandidateItem> {
        if (key.isBlank() || limit <= 0) {
            return emptyList()
        }
        return listOf(CandidateItem(text = key, source = CandidateSource.FALLBACK))
    }

    /**
     * Blank strings are dropped and duplicates removed before numbering, so nativeIndex counts
     * positions in the filtered list.
     */
    private fun List<String>.toCandidateItems(
        source: CandidateSource,
        nativeIndexOffset: Int = 0,
    ): List<CandidateItem> = filter { it.isNotBlank() }
        .distinct()
        .mapIndexed { index, text ->
            CandidateItem(
                text = text,
                source = source,
                nativeIndex = index + nativeIndexOffset,
            )
        }

    private fun RimeInputPanel.toChineseSessionPanel(maxCandidates: Int): ChineseSessionPanel {
        // This local shadows the panel's rawInput; this.rawInput, the unnormalized value, feeds
        // the display-text fallback.
        val rawInput = normalizePinyinKey(rawInput)
        val candidateItems = candidates.toCandidateItems(source = CandidateSource.DICTIONARY)
        return ChineseSessionPanel(
            rawInput = rawInput,
            displayText = displayText.ifNullOrBlank(getDisplayText(this.rawInput)),
            candidates = candidateItems.ifEmpty { fallbackCandidates(rawInput, maxCandidates) },
            isComposing = isComposing,
        )
    }

    private fun String?.ifNullOrBlank(fallback: String): String = if (isNullOrBlank()) fallback else this

    /**
     * Null, or a string that normalizes to blank, gives null.
     */
    private fun String?.normalizePinyinKeyOrNull(): String? = this?.let(::normalizePinyinKey)?.ifBlank { null }
}
