/*
 * Holds the state for a translation screen: the typed word, a translation history and a favorited
 * history, each exposed read-only as a StateFlow over a private MutableStateFlow. Each action
 * launches a coroutine in viewModelScope and calls TranslationService, which returns a Result; on
 * success the matching list is rewritten, and some failures show a toast through the application
 * context. The two histories page separately, each with its own page counter, loading flag and
 * has-more flag. The load-more methods start from the stored page, which begins at 1, so they
 * fetch page 2 onward and rely on the first-page loaders for page 1.
 */
package com.talvirix.keyboard.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvirix.keyboard.KatipApplication
import com.talvirix.keyboard.R
import com.talvirix.keyboard.network.model.TranslationRecord
import com.talvirix.keyboard.service.ServiceLocator
import com.talvirix.keyboard.service.TranslationService
import com.talvirix.keyboard.ui.components.KatipToast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TranslateViewModel : ViewModel() {
    /**
     * The service is read from ServiceLocator once, when the view model is built.
     */
    private val translationService: TranslationService = ServiceLocator.translationService

    private val _translateWord = MutableStateFlow<String>("")
    val translateWord: StateFlow<String> = _translateWord.asStateFlow()

    private val _translatedText = MutableStateFlow<String?>(null)
    val translatedText: StateFlow<String?> = _translatedText.asStateFlow()

    private val _translationHistory = MutableStateFlow<List<TranslationRecord>>(emptyList())
    val translationHistory: StateFlow<List<TranslationRecord>> = _translationHistory.asStateFlow()

    /**
     * The 1-based number of the last history page merged into _translationHistory.
     */
    private val _currentPage = MutableStateFlow(1)
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    /**
     * Starts true and turns false once a page comes back empty or shorter than _pageSize.
     */
    private val _hasMoreItems = MutableStateFlow(true)
    val hasMoreItems: StateFlow<Boolean> = _hasMoreItems.asStateFlow()

    private val _favoritedHistory = MutableStateFlow<List<TranslationRecord>>(emptyList())
    val favoritedHistory: StateFlow<List<TranslationRecord>> = _favoritedHistory.asStateFlow()
    private val _currentFavoritedPage = MutableStateFlow(1)
    private val _isFavoritedLoading = MutableStateFlow(false)
    val isFavoritedLoading: StateFlow<Boolean> = _isFavoritedLoading.asStateFlow()
    private val _hasMoreFavoritedItems = MutableStateFlow(true)
    val hasMoreFavoritedItems: StateFlow<Boolean> = _hasMoreFavoritedItems.asStateFlow()

    private val _isTranslating = MutableStateFlow(false)
    val isTranslating: StateFlow<Boolean> = _isTranslating.asStateFlow()

    /**
     * Used both as the request size and as the has-more threshold: a page of 10 items keeps the
     * has-more flag true, while a page of 7 sets it false.
     */
    private val _pageSize = 10

    /**
     * Read fresh from the application on each use, so toasts and string lookups never hold on to
     * an Activity.
     */
    private val context: Context
        get() = KatipApplication.application

    /**
     * Lets the UI set the translating flag directly; translate and translateAsr also set it around
     * their requests.
     */
    fun updateTranslating(value: Boolean) {
        _isTranslating.value = value
    }

    fun translate(from: String, to: String, text: String) {
        // Blank input returns before anything is launched, so the translating flag never flips.
        if (text.isBlank()) return

        viewModelScope.launch {
            _isTranslating.value = true
            try {
                // A new record goes to the head of the history so the newest comes first, e.g. [B,
                // A] becomes [C, B, A]. A failure whose message is null shows no toast.
                translationService.translationCreate(from, to, text).onSuccess { newRecord ->
                    // 翻译成功，将新记录添加到历史列表的顶部
                    _translationHistory.value = listOf(newRecord) + _translationHistory.value
                }.onFailure { exception ->
                    // 翻译失败，使用Toast显示错误信息
                    exception.message?.let { errorMessage ->
                        KatipToast.showShort(context, errorMessage)
                    }
                }
            } catch (e: Exception) {
                // 翻译异常，清空结果并显示错误消息
                _translatedText.value = null
                // This path covers exceptions thrown by the call itself rather than ones wrapped
                // in a failed Result.
                println(e.message)
                e.message?.let { KatipToast.showShort(context, it) }
            } finally {
                // Runs on success, failure, exception and cancellation alike, so the translating
                // flag cannot stay stuck on true.
                _isTranslating.value = false
            }
        }
    }

    /**
     * Works like translate but sends base64 audio. Both the failure and the exception path show
     * the fixed translation-failed string instead of the exception message.
     */
    fun translateAsr(from: String, to: String, audioBase64: String) {
        if (audioBase64.isBlank()) return

        viewModelScope.launch {
            _isTranslating.value = true
            try {
                translationService.translationAsrCreate(from, to, audioBase64).onSuccess { newRecord ->
                    // 翻译成功，将新记录添加到历史列表的顶部
                    _translationHistory.value = listOf(newRecord) + _translationHistory.value
                }.onFailure {
                    KatipToast.showShort(context, context.getString(R.string.toast_translation_failed))
                }
            } catch (e: Exception) {
                _translatedText.value = null
                KatipToast.showShort(context, context.getString(R.string.toast_translation_failed))
            } finally {
                _isTranslating.value = false
            }
        }
    }

    fun loadMoreHistory() {
        // 如果正在加载或没有更多数据，则直接返回
        if (_isLoading.value || !_hasMoreItems.value) return

        // The guard runs before launch. The same _isLoading flag is set by loadTranslationHistory,
        // so a first-page load in progress also blocks paging.
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // The counter moves only after a non-empty page arrives, so a failed or thrown
                // request leaves it unchanged and the next call asks for the same page again.
                val nextPage = _currentPage.value + 1
                translationService.getTranslationList(nextPage, _pageSize).onSuccess { paginationData ->
                    if (paginationData.list.isNotEmpty()) {
                        _translationHistory.value = _translationHistory.value + paginationData.list
                        _currentPage.value = nextPage
                        _hasMoreItems.value = paginationData.list.size >= _pageSize
                    } else {
                        // An empty page ends paging until loadTranslationHistory or
                        // clearTranslationHistory sets the flag back.
                        _hasMoreItems.value = false
                    }
                }.onFailure {
                }
            } catch (e: Exception) {
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Replaces the whole history with page 1 and resets the counter. It skips the busy check that
     * loadMoreHistory makes, so it can run while a load-more is still pending.
     */
    fun loadTranslationHistory() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                translationService.getTranslationList(1, _pageSize).onSuccess { paginationData ->
                    _translationHistory.value = paginationData.list
                    _currentPage.value = 1
                    _hasMoreItems.value = paginationData.list.size >= _pageSize
                }.onFailure {
                    it.message?.let { errorMessage -> KatipToast.showShort(context, errorMessage) }
                }
            } catch (e: Exception) {
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun updateTranslateWord(text: String) {
        _translateWord.value = text
    }


    /**
     * After the server confirms the delete, the id is filtered out of both lists locally with no
     * reload. Paging counters are left as they are.
     */
    fun deleteTranslation(id: Int) {
        viewModelScope.launch {
            try {
                println(id)
                translationService.translationDelete(id).onSuccess {
                    _translationHistory.value = _translationHistory.value.filter { it.id != id }
                    _favoritedHistory.value = _favoritedHistory.value.filter { it.id != id }
                }.onFailure {
                    println(it)
                    it.message?.let { errorMessage -> KatipToast.showShort(context, errorMessage) }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Mirrors loadTranslationHistory for favorites, using the separate favorited page counter and
     * flags.
     */
    fun loadFavoritedHistory() {
        viewModelScope.launch {
            _isFavoritedLoading.value = true
            try {
                translationService.getFavoritedTranslationList(1, _pageSize).onSuccess { paginationData ->
                    _favoritedHistory.value = paginationData.list
                    _currentFavoritedPage.value = 1
                    _hasMoreFavoritedItems.value = paginationData.list.size >= _pageSize
                }.onFailure {
                    it.message?.let { errorMessage -> KatipToast.showShort(context, errorMessage) }
                }
            } catch (e: Exception) {
            } finally {
                _isFavoritedLoading.value = false
            }
        }
    }

    /**
     * Mirrors loadMoreHistory for favorites: the counter advances only on a non-empty page, and a
     * short page ends paging.
     */
    fun loadMoreFavoritedHistory() {
        if (_isFavoritedLoading.value || !_hasMoreFavoritedItems.value) return

        viewModelScope.launch {
            _isFavoritedLoading.value = true
            try {
                val nextPage = _currentFavoritedPage.value + 1
                translationService.getFavoritedTranslationList(nextPage, _pageSize).onSuccess { paginationData ->
                    if (paginationData.list.isNotEmpty()) {
                        _favoritedHistory.value = _favoritedHistory.value + paginationData.list
                        _currentFavoritedPage.value = nextPage
                        _hasMoreFavoritedItems.value = paginationData.list.size >= _pageSize
                    } else {
                        _hasMoreFavoritedItems.value = false
                    }
                }.onFailure {
                }
            } catch (e: Exception) {
            } finally {
                _isFavoritedLoading.value = false
            }
        }
    }

    /**
     * Resets history paging to page 1 with has-more true. The favorited list is emptied, but its
     * page counter and has-more flag are not changed here.
     */
    fun clearTranslationHistory() {
        viewModelScope.launch {
            try {
                translationService.clearTranslationHistory().onSuccess {
                    _translationHistory.value = emptyList()
                    // 收藏也是历史的一部分，一并清空
                    _favoritedHistory.value = emptyList()
                    _currentPage.value = 1
                    _hasMoreItems.value = true
                }.onFailure {
                    it.message?.let { errorMessage -> KatipToast.showShort(context, errorMessage) }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * The updated record replaces entries with the same id in place in both lists, and list order
     * is kept.
     */
    fun toggleFavorite(id: Int) {
        viewModelScope.launch {
            try {
                translationService.translationFavorited(id).onSuccess { updatedRecord ->
                    _translationHistory.value = _translationHistory.value.map {
                        if (it.id == id) updatedRecord else it
                    }
                    
                    _favoritedHistory.value = _favoritedHistory.value.map {
                        if (it.id == id) updatedRecord else it
                    }
                    
                    // The in-place map cannot add a newly favorited record to the favorites list,
                    // so page 1 of favorites is fetched again. Any favorites pages loaded beyond
                    // page 1 are dropped.
                    loadFavoritedHistory()
                }.onFailure {
                    it.message?.let { errorMessage -> KatipToast.showShort(context, errorMessage) }
                }
            } catch (e: Exception) {
            }
        }
    }
}
