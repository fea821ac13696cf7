package com.talvirix.keyboard.ime.engine

import com.talvirix.keyboard.data.repository.UserPhraseRepository
import com.talvirix.keyboard.ime.engine.calculator.CalculatorCandidateHelper
import com.talvirix.keyboard.ime.model.KeyboardType
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
        compositionState.appendInput(text)
        queryCandidates(compositionState.rawInput)
    }

    /**
     * Removes [count] characters from the end of the raw input; false when nothing was composing.
     */
    fun deleteInput(count: Int = 1): Boolean {
        if (!compositionState.isComposing) return false
        repeat(count) { compositionState.deleteLastInput() }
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
        val typeAtQuery = currentType
        queryJob?.cancel()
        queryJob = scope.launch(uiDispatcher) {
            val phrases = userPhraseCandidates(input)
            val local = fetchLocalCandidates(provider, input, CANDIDATE_LIMIT)
            if (!compositionMatchesQuery(input, typeAtQuery)) return@launch
            applyDictionaryCandidates(
                (phrases + local).distinctBy { it.text }.take(CANDIDATE_LIMIT),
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
            loadMoreChineseCandidatesJob(provider, rawInput, compositionState.candidates.size)
        }
    }

    fun reset() {
        queryJob?.cancel()
        associationJob?.cancel()
        chineseLoadMoreExhaustedInput = null
        uyghurProvider?.reset()
        chineseProvider?.reset()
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
