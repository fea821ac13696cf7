/*
 * Bundles the display text, raw input and composing flag from the shared render state into one
 * value; from builds it, and shouldNotify lets a caller skip an update that matches the last one
 * it published.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import com.talvirix.keyboard.ime.ui.host.ImeKeyboardRenderState

/**
 * XML 路径需要发往输入服务的展示文本更新。
 */
data class XmlCompositionDisplayUpdateSpec(
    val displayText: String,
    val rawInput: String,
    val isComposing: Boolean
) {
    /** 与上一次已发布的内容比较，有变化时返回 true。 */
    fun shouldNotify(previous: XmlCompositionDisplayUpdateSpec?): Boolean {
        // Data-class equality compares all three fields; a null previous always returns true, so
        // the first update is always reported.
        return this != previous
    }

    companion object {
        /** 从共享状态抽出 XML 需要的 display payload。 */
        fun from(state: ImeKeyboardRenderState): XmlCompositionDisplayUpdateSpec {
            return XmlCompositionDisplayUpdateSpec(
                displayText = state.displayText,
                rawInput = state.rawInput,
                isComposing = state.isComposing
            )
        }
    }
}
