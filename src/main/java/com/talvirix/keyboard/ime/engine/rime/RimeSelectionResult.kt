package com.talvirix.keyboard.ime.engine.rime

/**
 * 候选选择的增强结果，包含已提交文本和剩余输入。
 */
data class RimeSelectionResult(
    val committedText: String,
    val remainingInput: String,
    val remainingCandidates: List<String>,
)
