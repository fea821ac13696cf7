/*
 * Holds a form for creating or editing a user's common phrase (text plus keyword) and a paged list
 * of saved phrases. Each piece of state is a private MutableStateFlow exposed as a read-only
 * StateFlow. Every network action goes through the service from ServiceLocator, runs in
 * viewModelScope, and unwraps a Result with fold, writing the failure message into the error flow.
 * The first page loads on construction, a successful submit reloads from page zero, and a delete
 * edits the cached list in place. One isLoading flag is shared by all operations, so
 * loadMorePhrases is refused while any of them is running.
 */
package com.talvirix.keyboard.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvirix.keyboard.network.model.CommonWordPhrase
import com.talvirix.keyboard.service.CommonWordService
import com.talvirix.keyboard.service.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CommonWordViewModel : ViewModel() {
    
    /**
     * The service is fetched once at construction, so ServiceLocator must be set up before this
     * view model is created.
     */
    private val commonWordService: CommonWordService = ServiceLocator.commonWordService
    
    // 常用语输入框
    private val _word = MutableStateFlow("")
    val word: StateFlow<String> = _word
    
    // 关键词输入框
    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword
    
    // 加载状态
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading
    
    // 错误信息
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    
    // 添加成功状态
    private val _isSuccess = MutableStateFlow(false)
    val isSuccess: StateFlow<Boolean> = _isSuccess
    
    // 当前正在编辑的常用语ID，null表示新建
    private val _editingPhraseId = MutableStateFlow<Int?>(null)
    val editingPhraseId: StateFlow<Int?> = _editingPhraseId
    
    // 常用语列表
    private val _commonWordPhrases = MutableStateFlow<List<CommonWordPhrase>>(emptyList())
    val commonWordPhrases: StateFlow<List<CommonWordPhrase>> = _commonWordPhrases
    
    // 页码相关
    private var _currentPage = 0
    /**
     * Page size also decides whether more pages exist, because a full page means more may follow.
     */
    private val _pageSize = 10
    private val _hasMoreItems = MutableStateFlow(true)
    val hasMoreItems: StateFlow<Boolean> = _hasMoreItems
    
    // 总数
    private val _totalCount = MutableStateFlow(0)
    val totalCount: StateFlow<Int> = _totalCount
    
    init {
        // 初始化时加载常用语列表
        loadCommonWordPhrases(true)
    }
    
    /**
     * Both counts read the current flow value on each access, so observers of word or keyword are
     * not told when they change.
     */
    val wordCharCount: Int
        get() = _word.value.length
    
    val keywordCharCount: Int
        get() = _keyword.value.length
    
    fun updateWord(text: String) {
        // Longer input is dropped whole rather than truncated, so the flow keeps its previous
        // value.
        if (text.length <= 500) {
            _word.value = text
        }
    }
    
    fun updateKeyword(text: String) {
        // Same rule as updateWord, with a limit of ten characters.
        if (text.length <= 10) {
            _keyword.value = text
        }
    }
    
    fun loadPhraseForEdit(phraseId: Int) {
        // The id is set before the fetch, so a later submitForm updates this phrase even if the
        // fetch fails.
        _editingPhraseId.value = phraseId
        
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            
            try {
                commonWordService.getUserWordById(phraseId).fold(
                    onSuccess = { phrase ->
                        _word.value = phrase.word
                        _keyword.value = phrase.keyword
                    },
                    onFailure = { exception ->
                        _error.value = exception.message ?: "加载失败"
                    }
                )
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    /**
     * Validation errors return before any coroutine starts, and onSuccess runs only after the
     * service call succeeds.
     */
    fun submitForm(onSuccess: () -> Unit = {}) {
        // 表单验证
        if (_word.value.isBlank()) {
            _error.value = "请输入常用语句"
            return
        }
        
        if (_keyword.value.isBlank()) {
            _error.value = "请输入关键词"
            return
        }
        
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            
            // A non-null editing id selects update and null selects create, so the mode follows
            // loadPhraseForEdit and resetForm.
            val result = if (_editingPhraseId.value != null) {
                // 编辑模式
                commonWordService.updateUserWord(_editingPhraseId.value!!, _word.value, _keyword.value)
            } else {
                // 新建模式
                commonWordService.createUserWord(_word.value, _keyword.value)
            }
            
            result.fold(
                onSuccess = { _ ->
                    _isSuccess.value = true
                    // 重新加载列表
                    loadCommonWordPhrases(true)
                    onSuccess()
                },
                onFailure = { exception ->
                    _error.value = exception.message ?: "操作失败"
                }
            )
            
            _isLoading.value = false
        }
    }
    
    /**
     * Clearing the editing id switches the next submit back to create mode.
     */
    fun resetForm() {
        _word.value = ""
        _keyword.value = ""
        _error.value = null
        _isSuccess.value = false
        _editingPhraseId.value = null
    }
    
    fun clearError() {
        _error.value = null
    }
    
    // 加载常用语列表
    fun loadCommonWordPhrases(resetPage: Boolean = false) {
        // A reset restarts at page zero and, on success, replaces the list instead of appending to
        // it.
        if (resetPage) {
            _currentPage = 0
            _hasMoreItems.value = true
        }
        
        // Every load raises the loading flag before it starts and clears it when it finishes.
        _isLoading.value = true
        
        viewModelScope.launch {
            // The page number rises only on success, so a failed page is requested again next
            // time. With page size 10, a result of 10 items keeps hasMoreItems true, while 7 items
            // sets it false.
            commonWordService.getUserWordList(_currentPage, _pageSize).fold(
                onSuccess = { pagedResult ->
                    if (resetPage) {
                        _commonWordPhrases.value = pagedResult.list
                    } else {
                        _commonWordPhrases.value = _commonWordPhrases.value + pagedResult.list
                    }
                    
                    _totalCount.value = pagedResult.total
                    _hasMoreItems.value = pagedResult.list.size >= _pageSize
                    _currentPage++
                },
                onFailure = { exception ->
                    _error.value = exception.message ?: "加载失败"
                }
            )
            
            _isLoading.value = false
        }
    }
    
    // 加载更多常用语
    fun loadMorePhrases() {
        // Because isLoading is shared, this also does nothing while a submit, a delete or an edit
        // load is running.
        if (_hasMoreItems.value && !_isLoading.value) {
            loadCommonWordPhrases(false)
        }
    }
    
    // 删除常用语
    fun deletePhrase(phraseId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            
            // On success the item is filtered out locally by id and the total drops by one, never
            // below zero. The page counter is left unchanged.
            commonWordService.deleteUserWord(phraseId).fold(
                onSuccess = { _ ->
                    // 删除成功后从本地列表中移除该项
                    _commonWordPhrases.value = _commonWordPhrases.value.filter { it.id != phraseId }
                    _totalCount.value = (_totalCount.value - 1).coerceAtLeast(0)
                },
                onFailure = { exception ->
                    _error.value = exception.message ?: "删除失败"
                }
            )
            
            _isLoading.value = false
        }
    }
}
