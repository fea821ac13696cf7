package com.talvirix.keyboard.service

import com.talvirix.keyboard.network.api.ApiService
import com.talvirix.keyboard.network.model.BaseResponse
import com.talvirix.keyboard.network.model.HomeAd

/**
 * 首页服务
 */
class HomeService(
    private val apiService: ApiService
) {
    /**
     * 首页广告位；成功但没有 data 时当作没有广告。
     */
    suspend fun getHomeAdsList(): Result<List<HomeAd>> = apiResult {
        apiService.getHomeAdsList().let { BaseResponse(it.code, it.message, it.data.orEmpty(), it.success) }
    }
}
