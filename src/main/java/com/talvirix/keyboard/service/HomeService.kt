package com.talvirix.keyboard.service

import com.talvirix.keyboard.network.api.ApiService
import com.talvirix.keyboard.network.model.HomeAd
import java.io.IOException
import retrofit2.HttpException

/**
 * 首页服务
 */
class HomeService(
    private val apiService: ApiService
) {
    /**
     * 首页广告位；成功但没有 data 时当作没有广告。
     */
    suspend fun getHomeAdsList(): Result<List<HomeAd>> {
        return try {
            val response = apiService.getHomeAdsList()
            if (response.success) {
                Result.success(response.data.orEmpty())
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
