package com.talvirix.keyboard.repository

/**
 * An empty message marks a launch replaced by a newer one, which callers do not report.
 */
data class WeChatLaunchMiniProgramFailure(val message: String) : WeChatLaunchMiniProgramResult
