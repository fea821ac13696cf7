package com.talvirix.keyboard.service

import com.talvirix.keyboard.network.api.ApiService
import com.talvirix.keyboard.network.model.ExampleData
import java.io.IOException
import retrofit2.HttpException

/**
 * 示例服务（ExampleViewModel 的数据来源）
 */
class ExampleService(
    private val apiService: ApiService
) {
    suspend fun getExampleData(): Result<ExampleData> {
        return try {
            val response = apiService.getExampleData()
            if (response.success && response.data != null) {
                Result.success(response.data)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: HttpException) {
            Result.failure(Exception(e.message ?: "网络请求失败"))
        } catch (e: IOException) {
            Result.failure(Exception("网络连接失败，请检查网络设置"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
