package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

/**
 * 统一响应格式
 */
@Serializable
data class BaseResponse<T>(
    /** 业务错误码 */
    val code: Int,
    /** 描述信息 */
    val message: String,
    /** 实际数据内容 */
    val data: T? = null,
    /** 请求是否成功 */
    val success: Boolean
)
