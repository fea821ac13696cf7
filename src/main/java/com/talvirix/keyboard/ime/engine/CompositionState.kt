/*
 * Holds the input engine's composing session as Compose observable state, so UI that reads these
 * properties recomposes when they change. Input edits (appending, deleting, raw text from the
 * decoder, or a whole Chinese session) set rawInput and isComposing, and they end any active
 * partial-commit session. Each candidate list is tagged with the raw input it was built for. A
 * partial-commit session saves the full pinyin when it starts and collects the committed pieces.
 * commitTextForEditor and fullCommittedTextForContext use those pieces to split or rebuild text,
 * and finishPartialCommitSession returns them and clears the session.
 */
package com.talvirix.keyboard.ime.engine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class CompositionState {
    var rawInput by mutableStateOf("")
        private set
    var displayText by mutableStateOf("")
        private set
    val candidates = mutableStateListOf<CandidateItem>()
    /**
     * Records the raw input the current candidate list was built for; updateCandidates and
     * applyChineseSession set it, and the other resets empty it.
     */
    var candidatesRawInput by mutableStateOf("")
        private set
    var isComposing by mutableStateOf(false)
        private set
    var isAssociating by mutableStateOf(false)
        private set
    var lastCommittedText by mutableStateOf("")
        private set
    /**
     * Unlike the other flags, this one has a public setter, and within this class only reset
     * clears it.
     */
    var isChineseDictLoading by mutableStateOf(false)
    var partialCommitSessionActive by mutableStateOf(false)
        private set
    var partialCommitAccumulated by mutableStateOf("")
        private set
    var partialCommitFullPinyin by mutableStateOf("")
        private set
    var hasTrailingSpace by mutableStateOf(false)
        private set

    val hasCandidates: Boolean get() = candidates.isNotEmpty()

    fun appendInput(char: String) {
        hasTrailingSpace = false
        rawInput += char
        isComposing = rawInput.isNotEmpty()
        isAssociating = false
        if (partialCommitSessionActive) {
            clearPartialCommitSession()
        }
    }

    fun setRawInputFromDecoder(raw: String) {
        rawInput = raw
        isComposing = rawInput.isNotEmpty()
        isAssociating = false
        if (partialCommitSessionActive) {
            clearPartialCommitSession()
        }
    }

    fun deleteLastInput(): Boolean {
        if (rawInput.isEmpty()) return false
        rawInput = rawInput.dropLast(1)
        isComposing = rawInput.isNotEmpty()
        isAssociating = false
        if (partialCommitSessionActive) {
            clearPartialCommitSession()
        }
        return true
    }

    fun updateDisplayText(text: String) {
        displayText = text
    }

    /**
     * The owner defaults to the current rawInput, and passing another value tags the list with the
     * input it was actually computed from.
     */
    fun updateCandidates(items: List<CandidateItem>, rawInputOwner: String = rawInput) {
        candidatesRawInput = rawInputOwner
        candidates.clear()
        candidates.addAll(items)
    }

    fun applyChineseSession(
        raw: String,
        display: String,
        items: List<CandidateItem>,
        composing: Boolean = raw.isNotEmpty()
    ) {
        hasTrailingSpace = false
        rawInput = raw
        displayText = display
        candidatesRawInput = raw
        candidates.clear()
        candidates.addAll(items)
        isComposing = composing
        isAssociating = false
        if (partialCommitSessionActive) {
            clearPartialCommitSession()
        }
    }

    /**
     * Clears the composition, leaves candidatesRawInput empty and fills the list with follow-up
     * candidates; it does not touch the partial-commit session.
     */
    fun enterAssociationMode(committedText: String, associations: List<CandidateItem>) {
        lastCommittedText = committedText
        isAssociating = true
        isComposing = false
        rawInput = ""
        displayText = ""
        candidatesRawInput = ""
        candidates.clear()
        candidates.addAll(associations)
    }

    /**
     * The first call saves the current rawInput as the full pinyin, and later calls only append to
     * the committed text. For example, rawInput "nihao" with "你" committed and "hao" remaining
     * stores full pinyin "nihao", accumulated "你" and rawInput "hao". It also clears the
     * candidates, so the caller must refill them.
     */
    fun setPartialCommitRemaining(remaining: String, committed: String, consumedKeyword: String? = null) {
        hasTrailingSpace = false
        if (!partialCommitSessionActive) {
            partialCommitFullPinyin = rawInput
            partialCommitAccumulated = committed
        } else {
            partialCommitAccumulated += committed
        }
        partialCommitSessionActive = true
        rawInput = remaining
        displayText = ""
        candidatesRawInput = ""
        candidates.clear()
        isComposing = remaining.isNotEmpty()
        isAssociating = false
    }

    /**
     * Strips the text already committed: with "你" accumulated, committing "你好" gives "好". Text
     * without that prefix, or any text when no session is active, passes through unchanged.
     */
    fun commitTextForEditor(committed: String): String {
        if (!partialCommitSessionActive || partialCommitAccumulated.isBlank()) {
            return committed
        }
        return if (committed.startsWith(partialCommitAccumulated)) {
            committed.removePrefix(partialCommitAccumulated)
        } else {
            committed
        }
    }

    /**
     * Does the reverse of commitTextForEditor, prepending the accumulated text only when committed
     * lacks it, so "好" becomes "你好".
     */
    fun fullCommittedTextForContext(committed: String): String {
        if (!partialCommitSessionActive || partialCommitAccumulated.isBlank()) {
            return committed
        }
        if (committed.startsWith(partialCommitAccumulated)) {
            return committed
        }
        return partialCommitAccumulated + committed
    }

    /**
     * Returns the full text and full pinyin only if a session was active and both are non-blank.
     * It always clears the session, so a second call returns null.
     */
    fun finishPartialCommitSession(lastCommitted: String): Pair<String, String>? {
        val fullText = if (partialCommitSessionActive) partialCommitAccumulated + lastCommitted else null
        val fullPinyin = if (partialCommitSessionActive) partialCommitFullPinyin else null
        clearPartialCommitSession()
        return if (fullText != null && fullText.isNotBlank() && !fullPinyin.isNullOrBlank()) {
            fullText to fullPinyin
        } else {
            null
        }
    }

    /**
     * Unlike applyChineseSession, this also clears lastCommittedText and the loading flag.
     */
    fun reset() {
        rawInput = ""
        displayText = ""
        candidatesRawInput = ""
        candidates.clear()
        isComposing = false
        isAssociating = false
        hasTrailingSpace = false
        lastCommittedText = ""
        isChineseDictLoading = false
        clearPartialCommitSession()
    }

    fun setTrailingSpaceInComposition(value: Boolean) {
        hasTrailingSpace = value
    }

    fun clearPartialCommitSession() {
        partialCommitSessionActive = false
        partialCommitAccumulated = ""
        partialCommitFullPinyin = ""
    }
}
