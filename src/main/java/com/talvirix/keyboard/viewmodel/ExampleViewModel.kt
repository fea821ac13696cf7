/*
 * Loads one piece of example data through the example service and publishes the outcome as three
 * read-only StateFlows: the data, a loading flag and an error message. fetchExampleData runs in
 * viewModelScope. It sets the loading flag, clears any old error, then stores either the returned
 * data or the failure's message, and finally drops the loading flag.
 */
package com.talvirix.keyboard.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvirix.keyboard.network.model.ExampleData
import com.talvirix.keyboard.service.ServiceLocator
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 示例ViewModel
 * 
 * 展示如何在MVVM架构中使用ViewModel来管理UI状态
 */
class ExampleViewModel : ViewModel() {
    
    /**
     * Looked up from ServiceLocator once, when the ViewModel is constructed.
     */
    private val exampleService = ServiceLocator.exampleService
    
    private val _exampleData = MutableStateFlow<ExampleData?>(null)
    val exampleData: StateFlow<ExampleData?> = _exampleData
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading
    
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    
    /**
     * 获取示例数据
     */
    fun fetchExampleData() {
        viewModelScope.launch {
            _isLoading.value = true
            // Clearing first keeps an earlier error from staying visible during a retry. Data from
            // an earlier success is left in place if this call fails.
            _error.value = null
            
            exampleService.getExampleData()
                .onSuccess { data ->
                    _exampleData.value = data
                }
                .onFailure { exception ->
                    _error.value = exception.message
                }
            
            _isLoading.value = false
        }
    }
}
