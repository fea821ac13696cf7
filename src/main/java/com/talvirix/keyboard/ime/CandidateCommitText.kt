package com.talvirix.keyboard.ime

import com.talvirix.keyboard.ime.model.KeyboardType

/**
 * 用户选择候选后上屏的文本。
 * 维吾尔键盘：在词后附空格。
 */
internal fun selectedCandidateCommitText(
    selectedText: String,
    keyboardType: KeyboardType,
    @Suppress("UNUSED_PARAMETER") wasAssociating: Boolean,
): String = if (keyboardType == KeyboardType.UYGHUR) "$selectedText " else selectedText
