package com.talvirix.keyboard.repository

/**
 * The authorization code WeChat returned; the backend exchanges it for the user.
 */
data class WeChatLoginSuccess(val code: String) : WeChatLoginResult
