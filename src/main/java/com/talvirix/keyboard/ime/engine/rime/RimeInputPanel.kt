package com.talvirix.keyboard.ime.engine.rime

/**
 * What the native session shows after a keystroke: the pinyin still to convert, its preedit and
 * the first candidates. The defaults are the empty panel RimeBridge returns when Rime is not there.
 */
data class RimeInputPanel(
    val rawInput: String = "",
    val displayText: String = "",
    val candidates: List<String> = emptyList(),
    val isComposing: Boolean = false,
)
