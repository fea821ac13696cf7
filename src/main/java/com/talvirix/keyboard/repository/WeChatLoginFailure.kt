package com.talvirix.keyboard.repository

/**
 * The message is shown to the user as it is; an empty one means there is nothing to show.
 */
data class WeChatLoginFailure(val message: String) : WeChatLoginResult
