package com.talvirix.keyboard.ime.model

/**
 * 中文输入模式
 * 
 * 用于区分中文输入的不同模式（拼音/手写）
 */
enum class ChineseInputMode {
    /**
     * Only two modes exist; a when over this enum needs both branches.
     */
    PINYIN,      // 拼音输入
    HANDWRITING  // 手写体输入
}
