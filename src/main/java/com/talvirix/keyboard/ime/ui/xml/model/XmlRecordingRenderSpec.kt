/*
 * Builds an immutable description of the voice-recording overlay from the current amplitude,
 * language code and swipe-up-to-cancel state. The companion's from chooses texts by language and
 * gesture, generates the bar heights and decides whether the animation plays. It copies every size
 * from layoutFor, which picks one of three fixed layouts by the viewport's maximum panel height.
 * Nothing is kept between calls, so each amplitude change needs a new call.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import com.talvirix.keyboard.R

data class XmlRecordingRenderSpec(
    val mainText: String,
    val actionHint: String,
    val isCanceled: Boolean,
    val waveBars: List<Int>,
    val lottieAssetName: String,
    val lottieShouldPlay: Boolean,
    val micIconResId: Int,
    val micIconSizeDp: Int,
    val overlayHeightDp: Int,
    val waveformWidthDp: Int,
    val waveformHeightDp: Int,
    val micAreaHeightDp: Int,
    val titleTopSpacingDp: Int,
    val hintTopSpacingDp: Int,
    val waveformTopSpacingDp: Int,
    val micTopSpacingDp: Int,
    val titleTextSizeSp: Float,
    val hintTextSizeSp: Float
) {
    companion object {
        fun from(
            amplitude: Int,
            language: String,
            isSwipeUpToCancel: Boolean,
            viewport: XmlImeViewportLayoutSpec = XmlImeViewportLayoutSpec.Default
        ): XmlRecordingRenderSpec {
            // Only the exact code "uy" selects the first set of texts; any other language string
            // gets the alternative texts.
            val isUighur = language == "uy"
            val layout = layoutFor(viewport)
            return XmlRecordingRenderSpec(
                mainText = if (isUighur) "\u0626\u06c7\u064a\u063a\u06c7\u0631\u0686\u06d5 \u0633\u06c6\u0632\u0644\u06d5\u06ad" else "\u8bf7\u8bf4\u666e\u901a\u8bdd",
                actionHint = when {
                    // The cancel cases are checked before the language-only case, so an active
                    // cancel gesture always replaces the normal hint.
                    isSwipeUpToCancel && isUighur -> "\u0642\u06c7\u064a\u06c7\u067e \u0628\u06d0\u0631\u0649\u067e \u0628\u0649\u0643\u0627\u0631 \u0642\u0649\u0644\u0649\u06ad"
                    isSwipeUpToCancel -> "\u677e\u624b\u53d6\u6d88"
                    isUighur -> "\u0626\u06c8\u0633\u062a\u0649\u06af\u06d5 \u0633\u0649\u0631\u0649\u067e \u0628\u06d0\u0643\u0627\u0631 \u0642\u0649\u0644\u0649\u06ad"
                    else -> "\u677e\u5f00\u53d1\u9001\uff0c\u4e0a\u6ed1\u53d6\u6d88"
                },
                isCanceled = isSwipeUpToCancel,
                waveBars = waveBars(amplitude, isSwipeUpToCancel),
                lottieAssetName = LOTTIE_ASSET_NAME,
                lottieShouldPlay = isSwipeUpToCancel || amplitude > 2,
                micIconResId = R.drawable.ime_ic_mic,
                micIconSizeDp = layout.micIconSizeDp,
                overlayHeightDp = layout.overlayHeightDp,
                waveformWidthDp = layout.waveformWidthDp,
                waveformHeightDp = layout.waveformHeightDp,
                micAreaHeightDp = layout.micAreaHeightDp,
                titleTopSpacingDp = layout.titleTopSpacingDp,
                hintTopSpacingDp = layout.hintTopSpacingDp,
                waveformTopSpacingDp = layout.waveformTopSpacingDp,
                micTopSpacingDp = layout.micTopSpacingDp,
                titleTextSizeSp = layout.titleTextSizeSp,
                hintTextSizeSp = layout.hintTextSizeSp
            )
        }

        fun layoutFor(viewport: XmlImeViewportLayoutSpec): XmlRecordingLayoutSpec {
            // Only exact heights of 160 and 192 match; any other value, such as 150 or 200, falls
            // back to the 224 layout.
            return when (viewport.maxPanelHeightDp) {
                160 -> XmlRecordingLayoutSpec(160, 132, 44, 50, 12, 6, 10, 8, 15f, 11f, 24)
                192 -> XmlRecordingLayoutSpec(192, 148, 54, 62, 18, 7, 16, 14, 16f, 12f, 26)
                else -> XmlRecordingLayoutSpec(224, 160, 64, 74, 22, 8, 20, 18, 17f, 12f, 28)
            }
        }

        private fun waveBars(amplitude: Int, isCanceled: Boolean): List<Int> {
            // Always produces exactly twenty bars, for indices 0 through 19.
            return (0..19).map { index ->
                if (isCanceled) {
                    // Canceled bars ignore amplitude and repeat the heights 8, 10 and 12.
                    8 + (index % 3) * 2
                } else {
                    // Amplitude is clamped to 0..100 and adds up to 40 to a base of 10, weighted
                    // by a repeating four-step pattern. For example, amplitude 50 at index 0 gives
                    // 10 + 0.5 × 40 × 1.2 = 34. Amplitude 100 at index 0 gives 58, which is
                    // clamped to 50.
                    val pattern = listOf(1.2f, 0.9f, 1.1f, 0.8f)
                    (10f + (amplitude.coerceIn(0, 100) / 100f) * 40f * pattern[index % pattern.size]).toInt().coerceIn(8, 50)
                }
            }
        }

        /**
         * Name of the animation asset reported for every state.
         */
        private const val LOTTIE_ASSET_NAME = "recording.json"
    }
}
