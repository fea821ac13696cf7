/*
 * Builds an immutable render description for the handwriting panel. `from` combines the model
 * status, whether ink is present and a viewport into one spec. Sizes come from `layoutFor`, which
 * picks one of three fixed size tiers by the viewport's maximum panel height. The punctuation
 * list, the five-control bottom row and the recognition delay are the same in every tier. Status
 * drives only the placeholder and settings action, and `hasInk` only toggles the clear button, so
 * callers rebuild the spec whenever any of the three inputs changes.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import com.talvirix.keyboard.R

/**
 * Every size field is copied from the chosen layout tier; `recognitionDelayMs` is the exception
 * and comes from the shared constant.
 */
data class XmlHandwritingRenderSpec(
    val panelHeightDp: Int,
    val controlRowHeightDp: Int,
    val punctuationWidthDp: Int,
    val placeholderTextSizeSp: Float,
    val settingsActionTextSizeSp: Float,
    val punctuationTextSizeSp: Float,
    val controlTextSizeSp: Float,
    val symbolControlTextSizeSp: Float,
    val clearButtonHeightDp: Int,
    val clearButtonTextSizeSp: Float,
    val recognitionDelayMs: Long,
    val punctuation: List<String>,
    val controls: List<XmlHandwritingControlSpec>,
    val placeholderText: String,
    val settingsActionText: String?,
    val showSettingsAction: Boolean,
    val showClearButton: Boolean
) {
    companion object {
        /**
         * Height of the largest tier, which is used by the fallback branch of `layoutFor`.
         */
        const val PanelHeightDp = 224
        /**
         * Shared by all tiers: `from` copies it into `recognitionDelayMs` whatever the viewport
         * is.
         */
        const val RecognitionDelayMs = 800L

        fun from(
            modelStatus: XmlHandwritingModelStatus,
            hasInk: Boolean,
            viewport: XmlImeViewportLayoutSpec = XmlImeViewportLayoutSpec.Default
        ): XmlHandwritingRenderSpec {
            // The layout is resolved first so that the backspace and enter icons take
            // `controlIconSizeDp` from the same tier as the panel sizes.
            val layout = layoutFor(viewport)
            // Only `NOT_ENABLED` gets a settings action text. Every other status leaves it null,
            // which also sets `showSettingsAction` to false below, so the text and its flag always
            // agree.
            val settingsActionText = if (modelStatus == XmlHandwritingModelStatus.NOT_ENABLED) {
                "前往设置开启 \u2192"
            } else {
                null
            }
            // The control weights sum to 7.2. Space therefore gets 3.0/7.2, about 42% of the row,
            // pinyin gets 1.2/7.2, about 17%, and each of the other three gets about 14%. Only the
            // two icon controls carry an icon size, and they have no label.
            return XmlHandwritingRenderSpec(
                panelHeightDp = layout.panelHeightDp,
                controlRowHeightDp = layout.controlRowHeightDp,
                punctuationWidthDp = layout.punctuationWidthDp,
                placeholderTextSizeSp = layout.placeholderTextSizeSp,
                settingsActionTextSizeSp = layout.settingsActionTextSizeSp,
                punctuationTextSizeSp = layout.punctuationTextSizeSp,
                controlTextSizeSp = layout.controlTextSizeSp,
                symbolControlTextSizeSp = layout.symbolControlTextSizeSp,
                clearButtonHeightDp = layout.clearButtonHeightDp,
                clearButtonTextSizeSp = layout.clearButtonTextSizeSp,
                recognitionDelayMs = RecognitionDelayMs,
                punctuation = listOf("，", "。", "！", "？", "·", "："),
                controls = listOf(
                    XmlHandwritingControlSpec(
                        action = XmlHandwritingControlAction.SWITCH_TO_PINYIN,
                        label = "拼音",
                        weight = 1.2f
                    ),
                    XmlHandwritingControlSpec(
                        action = XmlHandwritingControlAction.SWITCH_TO_SYMBOLS,
                        label = "#+=",
                        weight = 1.0f
                    ),
                    XmlHandwritingControlSpec(
                        action = XmlHandwritingControlAction.SPACE,
                        label = "空格",
                        weight = 3.0f
                    ),
                    XmlHandwritingControlSpec(
                        action = XmlHandwritingControlAction.BACKSPACE,
                        label = null,
                        iconResId = R.drawable.delete,
                        weight = 1.0f,
                        iconSizeDp = layout.controlIconSizeDp
                    ),
                    XmlHandwritingControlSpec(
                        action = XmlHandwritingControlAction.ENTER,
                        label = null,
                        iconResId = R.drawable.ime_ic_keyboard_return,
                        weight = 1.0f,
                        iconSizeDp = layout.controlIconSizeDp
                    )
                ),
                placeholderText = modelStatus.placeholderText,
                settingsActionText = settingsActionText,
                showSettingsAction = settingsActionText != null,
                showClearButton = hasInk
            )
        }

        /**
         * Matches `maxPanelHeightDp` exactly: only 160 and 192 select their own tiers. Any other
         * value, for example 180 or 300, falls through to the 224 tier. Sizes grow together across
         * the tiers: control row 44/48/52 dp, punctuation width 40/44/48 dp, icon 20/21/22 dp.
         */
        fun layoutFor(viewport: XmlImeViewportLayoutSpec): XmlHandwritingLayoutSpec =
            when (viewport.maxPanelHeightDp) {
                // Smallest tier, with the smallest text sizes and a 22 dp clear button.
                160 -> XmlHandwritingLayoutSpec(
                    panelHeightDp = 160,
                    controlRowHeightDp = 44,
                    punctuationWidthDp = 40,
                    placeholderTextSizeSp = 12f,
                    settingsActionTextSizeSp = 12f,
                    punctuationTextSizeSp = 16f,
                    controlTextSizeSp = 12f,
                    symbolControlTextSizeSp = 13f,
                    clearButtonHeightDp = 22,
                    clearButtonTextSizeSp = 10f,
                    controlIconSizeDp = 20
                )
                // Middle tier. Its settings action and control text sizes match the 160 tier,
                // while its other sizes step up.
                192 -> XmlHandwritingLayoutSpec(
                    panelHeightDp = 192,
                    controlRowHeightDp = 48,
                    punctuationWidthDp = 44,
                    placeholderTextSizeSp = 13f,
                    settingsActionTextSizeSp = 12f,
                    punctuationTextSizeSp = 17f,
                    controlTextSizeSp = 12f,
                    symbolControlTextSizeSp = 13f,
                    clearButtonHeightDp = 23,
                    clearButtonTextSizeSp = 10f,
                    controlIconSizeDp = 21
                )
                else -> XmlHandwritingLayoutSpec(
                    panelHeightDp = PanelHeightDp,
                    controlRowHeightDp = 52,
                    punctuationWidthDp = 48,
                    placeholderTextSizeSp = 14f,
                    settingsActionTextSizeSp = 13f,
                    punctuationTextSizeSp = 18f,
                    controlTextSizeSp = 13f,
                    symbolControlTextSizeSp = 14f,
                    clearButtonHeightDp = 24,
                    clearButtonTextSizeSp = 11f,
                    controlIconSizeDp = 22
                )
            }
    }
}
