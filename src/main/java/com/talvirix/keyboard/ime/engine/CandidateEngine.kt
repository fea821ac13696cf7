package com.talvirix.keyboard.ime.engine

import com.talvirix.keyboard.data.repository.UserPhraseRepository
import com.talvirix.keyboard.ime.engine.calculator.CalculatorCandidateHelper
import com.talvirix.keyboard.ime.model.KeyboardType
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the composition and its candidates for the keyboard service. Each keyboard type has its
 * own provider (Uyghur dictionary, Chinese once Rime is joined); user phrases come first for their
 * keyword, and cloud user words and hot words are merged in afterwards when those sources exist.
 * Every change ends in [notifyCandidatesChanged], which the service uses to re-render.
 */
class CandidateEngine(
    private val uyghurProvider: CandidateProvider?,
    private val chineseProvider: ChineseCandidateProvider?,
    private val userPhraseRepository: UserPhraseRepository?,
    val cloudUserWordService: CloudUserWordCandidateSource?,
    val hotWordService: HotWordCandidateSource?,
    val settingsManager: CandidateEngineSettings,
    private val scope: CoroutineScope,
    val uiDispatcher: CoroutineDispatcher,
) {
    /**
     * RemoteCandidateBatch 为一次远程查询的结果：云端用户词与热词。
     */
    class RemoteCandidateBatch(
        val cloud: List<CandidateItem>,
        val hot: List<CandidateItem>,
    )

    val compositionState = CompositionState()
    var currentType: KeyboardType = KeyboardType.ENGLISH
    val chineseCandidateLoadMoreLimit: Int = CANDIDATE_LIMIT
    var chineseLoadMoreExhaustedInput: String? = null

    private var candidateListener: (() -> Unit)? = null
    private var queryJob: Job? = null
    private var associationJob: Job? = null

    /**
     * The Rime session is one stateful composition, so its edits run one after another in the
     * order typed, on the session worker; each returns the panel to show (null shows nothing).
     */
    private val chineseSessionOps =
        Channel<suspend (ChineseCandidateProvider) -> ChineseSessionPanel?>(Channel.UNLIMITED)

    init {
        if (chineseProvider != null) scope.launch { runChineseSessionWorkerJob(chineseProvider) }
    }

    fun setCandidateListener(listener: (() -> Unit)?) {
        candidateListener = listener
    }

    fun notifyCandidatesChanged() {
        candidateListener?.invoke()
    }

    /** Whether typed letters of this keyboard type compose here instead of going to the editor. */
    fun composes(type: KeyboardType): Boolean = providerFor(type) != null

    fun appendInput(text: String) {
        associationJob?.cancel()
        val abandonsPartialCommit = compositionState.partialCommitSessionActive
        compositionState.appendInput(text)
        if (currentType != KeyboardType.CHINESE || chineseProvider == null) {
            queryCandidates(compositionState.rawInput)
        } else if (abandonsPartialCommit) {
            retypeChineseSession()
        } else {
            chineseSessionOps.trySend { it.typeCharPanel(text, CANDIDATE_LIMIT) }
        }
    }

    /**
     * Removes [count] characters from the end of the raw input; false when nothing was composing.
     */
    fun deleteInput(count: Int = 1): Boolean {
        if (!compositionState.isComposing) return false
        val abandonsPartialCommit = compositionState.partialCommitSessionActive
        repeat(count) { compositionState.deleteLastInput() }
        if (currentType == KeyboardType.CHINESE && chineseProvider != null) {
            if (abandonsPartialCommit) {
                retypeChineseSession()
            } else {
                repeat(count) { chineseSessionOps.trySend { it.backspacePanel(CANDIDATE_LIMIT) } }
            }
            return true
        }
        if (compositionState.rawInput.isEmpty()) {
            queryJob?.cancel()
            clearQueriedCandidates()
        } else {
            queryIfNotBlank()
        }
        return true
    }

    fun queryCandidates(input: String) {
        val provider = providerFor(currentType) ?: return
        queryCandidates(input) { fetchLocalCandidates(provider, input, CANDIDATE_LIMIT) }
    }

    /**
     * Shows [fetchLocal]'s list behind the user phrases for [input], then merges in cloud user
     * words and hot words once typing pauses; a newer query cancels this one. Chinese passes the
     * Rime list the bar holds for [input], with a page that load-more added while the phrases were
     * looked up.
     */
    internal fun queryCandidates(input: String, fetchLocal: suspend () -> List<CandidateItem>) {
        val typeAtQuery = currentType
        queryJob?.cancel()
        queryJob = scope.launch(uiDispatcher) {
            val phrases = userPhraseCandidates(input)
            val local = fetchLocal()
            if (!compositionMatchesQuery(input, typeAtQuery)) return@launch
            applyDictionaryCandidates(
                (phrases + local).distinctBy { it.text }.take(maxOf(CANDIDATE_LIMIT, local.size)),
                input,
                null
            )
            if (cloudUserWordService == null && hotWordService == null) return@launch
            // Remote lookups wait for typing to pause, and a newer query cancels this one.
            delay(settingsManager.cloudUserWordDebounceMs)
            val remote = fetchCloudCandidates(this@CandidateEngine, input, typeAtQuery)
            mergeQueryCandidates(this@CandidateEngine, typeAtQuery, input, remote, CANDIDATE_LIMIT)
        }
    }

    /**
     * Takes the candidate at [index] out of the bar: the composition ends, the provider learns the
     * choice, and associations for the committed word follow. Returns the chosen item.
     */
    fun selectCandidate(index: Int): CandidateItem? {
        val item = compositionState.candidates.getOrNull(index) ?: return null
        val provider = providerFor(currentType)
        val rawInput = compositionState.rawInput
        queryJob?.cancel()
        compositionState.reset()
        notifyCandidatesChanged()
        if (provider == null || item.source == CandidateSource.CALCULATOR) return item
        associationJob = scope.launch(uiDispatcher) {
            provider.onCandidateSelected(item, rawInput)
            val associations = provider.getAssociations(item.text, ASSOCIATION_LIMIT)
            if (associations.isEmpty() || compositionState.isComposing) return@launch
            compositionState.enterAssociationMode(item.text, associations)
            notifyCandidatesChanged()
        }
        return item
    }

    /**
     * Picks the Rime candidate at [index] and hands the text for the editor to [commit] before the
     * composition changes (so it replaces the composing span). A pick covering only the start of
     * the pinyin leaves the rest composing with its candidates; the last pick commits Rime's whole
     * phrase less what earlier picks already sent, and associations for the phrase follow.
     */
    fun selectChineseCandidate(index: Int, commit: (String) -> Unit) {
        val provider = chineseProvider ?: return
        val state = compositionState
        // Rime selects by index in its current menu: a list still shown for older input would pick
        // another word.
        if (state.candidatesRawInput != state.rawInput) return
        val result = provider.selectPartialOrFull(index, state.rawInput, state.candidates.toList()) ?: return
        val remaining = result.remaining
        if (remaining != null) {
            commit(result.committed)
            state.setPartialCommitRemaining(remaining, result.committed, result.promoteKey)
            state.updateDisplayText(provider.getDisplayText(remaining))
            state.updateCandidates(result.nextCandidates, remaining)
            notifyCandidatesChanged()
            return
        }
        val text = state.commitTextForEditor(result.committed)
        commit(text)
        state.finishPartialCommitSession(text)
        // Rime's own last pick ends its composition; a user phrase, cloud or hot word picked from
        // the same list does not, so the session is cleared in its order.
        chineseSessionOps.trySend { it.reset(); null }
        if (result.associations.isEmpty()) {
            state.reset()
        } else {
            state.enterAssociationMode(result.committed, result.associations)
        }
        notifyCandidatesChanged()
    }

    /**
     * Rime keeps the words picked so far as confirmed, yet they are already in the editor and typing
     * on ends the partial-commit session: Rime starts over on the pinyin still composing.
     */
    private fun retypeChineseSession() {
        val rawInput = compositionState.rawInput
        chineseSessionOps.trySend { provider ->
            provider.reset()
            if (rawInput.isEmpty()) {
                ChineseSessionPanel("", "", emptyList())
            } else {
                provider.typeCharPanel(rawInput, CANDIDATE_LIMIT)
            }
        }
    }

    /**
     * Runs the Rime session edits as they come. Rime's first call copies its data and compiles the
     * dictionaries, which is shown as "dictionary loading".
     */
    suspend fun runChineseSessionWorker(provider: ChineseCandidateProvider) {
        var loaded = false
        for (op in chineseSessionOps) {
            withContext(uiDispatcher) {
                compositionState.isChineseDictLoading = !loaded && compositionState.isComposing
                if (compositionState.isChineseDictLoading) notifyCandidatesChanged()
            }
            val panel = op(provider) ?: continue
            loaded = true
            withContext(uiDispatcher) {
                val wasLoading = compositionState.isChineseDictLoading
                compositionState.isChineseDictLoading = false
                applyChineseSessionPanel(panel)
                if (wasLoading) notifyCandidatesChanged()
            }
        }
    }

    /** Offers the result of an arithmetic expression ending at the cursor (numbers mode). */
    fun showCalculatorCandidates(textBeforeCursor: String) {
        compositionState.updateCandidates(CalculatorCandidateHelper.detect(textBeforeCursor))
        notifyCandidatesChanged()
    }

    /** 翻页加载更多中文候选；同一输入已无更多时不再请求。 */
    fun loadMoreCandidates() {
        val provider = chineseProvider ?: return
        val rawInput = compositionState.rawInput
        if (currentType != KeyboardType.CHINESE || rawInput.isEmpty()) return
        if (chineseLoadMoreExhaustedInput == rawInput) return
        scope.launch(uiDispatcher) {
            // Rime's next page follows its own candidates shown: merged user phrases and remote
            // words are not in its menu, and push its last ones out of the list.
            val rimeShown = compositionState.candidates.count { it.nativeIndex != null }
            loadMoreChineseCandidatesJob(provider, rawInput, rimeShown)
        }
    }

    fun reset() {
        queryJob?.cancel()
        associationJob?.cancel()
        chineseLoadMoreExhaustedInput = null
        uyghurProvider?.reset()
        // In the session's order, so an edit still queued cannot reach Rime after the reset.
        if (chineseProvider != null) chineseSessionOps.trySend { it.reset(); null }
        compositionState.reset()
        notifyCandidatesChanged()
    }

    suspend fun fetchRemoteCandidates(input: String, type: KeyboardType): RemoteCandidateBatch =
        coroutineScope {
            loadRemoteCandidates(
                this@CandidateEngine,
                settingsManager.cloudUserWordEnabled,
                input,
                type
            )
        }

    fun toHotWordLanguage(type: KeyboardType): String =
        if (type == KeyboardType.CHINESE) "chinese" else "uyghur"

    /**
     * Remote words go before the local list; a text already shown keeps its first place.
     */
    fun mergeCandidates(
        batch: RemoteCandidateBatch,
        base: List<CandidateItem>,
        limit: Int
    ): List<CandidateItem> =
        (batch.cloud + batch.hot + base).distinctBy { it.text }.take(limit)

    fun compositionMatchesQuery(input: String, type: KeyboardType): Boolean =
        currentType == type && !compositionState.isAssociating && compositionState.rawInput == input

    private fun providerFor(type: KeyboardType): CandidateProvider? = when (type) {
        KeyboardType.UYGHUR -> uyghurProvider
        KeyboardType.CHINESE -> chineseProvider
        KeyboardType.ENGLISH -> null
    }

    private suspend fun userPhraseCandidates(input: String): List<CandidateItem> {
        val repository = userPhraseRepository ?: return emptyList()
        val keyword = repository.normalizeKeyword(input)
        if (keyword.isEmpty()) return emptyList()
        return repository.getByKeywordExact(keyword).map {
            CandidateItem(text = it.word, source = CandidateSource.USER_PHRASE)
        }
    }

    private companion object {
        const val CANDIDATE_LIMIT = 30
        const val ASSOCIATION_LIMIT = 10
    }
}
