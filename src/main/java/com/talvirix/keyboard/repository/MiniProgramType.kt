package com.talvirix.keyboard.repository

/**
 * Selects which build of the mini program is targeted when launching.
 */
enum class MiniProgramType {
    RELEASE, // 正式版
    TEST, // 测试版
    PREVIEW // 体验版
}
