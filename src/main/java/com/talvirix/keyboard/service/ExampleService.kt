package com.talvirix.keyboard.service

import com.talvirix.keyboard.network.api.ApiService
import com.talvirix.keyboard.network.model.ExampleData

/**
 * 示例服务（ExampleViewModel 的数据来源）
 */
class ExampleService(
    private val apiService: ApiService
) {
    suspend fun getExampleData(): Result<ExampleData> = apiResult { apiService.getExampleData() }
}
