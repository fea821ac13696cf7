/*
 * Holds the dp and sp measurements for one keyboard size tier, and picks a tier from the height
 * available. Default and Floating are fixed instances. The medium, low and tiny profiles are built
 * from Default with copy, so any field they leave out takes Default's value. fromAvailableHeightDp
 * is the only public way to reach the tiered profiles. It never returns Floating, which a caller
 * must pick directly.
 */
package com.talvirix.keyboard.ime.ui.xml.model

data class XmlImeSizeProfile(
    val tier: XmlImeSizeTier,
    val maxRootHeightDp: Int,
    val maxPanelHeightDp: Int,
    val maxStandalonePanelHeightDp: Int,
    val rootScaleFloor: Float,
    val toolbarHeightDp: Int,
    val candidateBarHeightDp: Int,
    val translationBarHeightDp: Int,
    val keyHeightDp: Float,
    val keyVerticalMarginDp: Float,
    val keyHorizontalMarginDp: Float,
    val keyTextSizeSp: Float,
    val keyHintTextSizeSp: Float,
    val actionTextSizeSp: Float,
    val keyIconSizeDp: Float,
    val cornerRadiusDp: Float,
    val keyShadowOffsetDp: Float,
    val chromeReserveDp: Float,
) {
    companion object {
        /**
         * These are inclusive lower bounds for each tier in fromAvailableHeightDp. They must stay
         * in descending order, because the when takes the first branch that matches.
         */
        private const val DefaultViewportMinHeightDp = 360f
        private const val MediumViewportMinHeightDp = 320f
        private const val LowViewportMinHeightDp = 300f

        val Default = XmlImeSizeProfile(
            tier = XmlImeSizeTier.DEFAULT,
            maxRootHeightDp = 312,
            maxPanelHeightDp = 224,
            maxStandalonePanelHeightDp = 264,
            rootScaleFloor = 0.80f,
            toolbarHeightDp = 40,
            candidateBarHeightDp = 40,
            translationBarHeightDp = 48,
            keyHeightDp = 48f,
            keyVerticalMarginDp = 4f,
            keyHorizontalMarginDp = 2f,
            keyTextSizeSp = 20f,
            keyHintTextSizeSp = 10f,
            actionTextSizeSp = 16f,
            keyIconSizeDp = 24f,
            cornerRadiusDp = 5f,
            keyShadowOffsetDp = 2f,
            chromeReserveDp = 88f,
        )

        /**
         * Floating does not set tier, so it carries XmlImeSizeTier.DEFAULT even though every size
         * field here is smaller than Default's.
         */
        val Floating = Default.copy(
            maxRootHeightDp = 260,
            maxPanelHeightDp = 180,
            maxStandalonePanelHeightDp = 212,
            rootScaleFloor = 0.78f,
            toolbarHeightDp = 32,
            candidateBarHeightDp = 32,
            translationBarHeightDp = 38,
            keyHeightDp = 42f,
            keyVerticalMarginDp = 3f,
            keyHorizontalMarginDp = 1.5f,
            keyTextSizeSp = 17f,
            keyHintTextSizeSp = 9f,
            actionTextSizeSp = 14f,
            keyIconSizeDp = 19f,
            cornerRadiusDp = 4f,
            keyShadowOffsetDp = 1f,
            chromeReserveDp = 70f,
        )

        /**
         * Thresholds are checked from the highest down: 400 gives Default, 330 gives medium, 310
         * gives low and 299.9 gives tiny. A negative height lands on tiny, and so does NaN,
         * because it fails every comparison. Each non-default result is a freshly built copy, not
         * a shared instance.
         */
        fun fromAvailableHeightDp(availableHeightDp: Float): XmlImeSizeProfile =
            when {
                availableHeightDp >= DefaultViewportMinHeightDp -> Default
                availableHeightDp >= MediumViewportMinHeightDp -> medium()
                availableHeightDp >= LowViewportMinHeightDp -> low()
                else -> tiny()
            }

        /**
         * This profile does not set keyHorizontalMarginDp, cornerRadiusDp or keyShadowOffsetDp, so
         * it keeps Default's 2, 5 and 2; low and tiny do the same.
         */
        private fun medium() =
            Default.copy(
                tier = XmlImeSizeTier.MEDIUM,
                maxRootHeightDp = 280,
                maxPanelHeightDp = 192,
                maxStandalonePanelHeightDp = 224,
                rootScaleFloor = 0.88f,
                toolbarHeightDp = 36,
                candidateBarHeightDp = 36,
                translationBarHeightDp = 44,
                keyHeightDp = 42f,
                keyVerticalMarginDp = 3f,
                keyTextSizeSp = 19f,
                keyHintTextSizeSp = 11f,
                actionTextSizeSp = 15f,
                keyIconSizeDp = 22f,
                chromeReserveDp = 80f,
            )

        /**
         * The root and panel caps match medium, except that the standalone panel cap drops to 192,
         * equal to maxPanelHeightDp.
         */
        private fun low() =
            Default.copy(
                tier = XmlImeSizeTier.LOW,
                maxRootHeightDp = 280,
                maxPanelHeightDp = 192,
                maxStandalonePanelHeightDp = 192,
                rootScaleFloor = 0.88f,
                toolbarHeightDp = 34,
                candidateBarHeightDp = 34,
                translationBarHeightDp = 40,
                keyHeightDp = 42f,
                keyVerticalMarginDp = 3f,
                keyTextSizeSp = 18f,
                keyHintTextSizeSp = 10f,
                actionTextSizeSp = 15f,
                keyIconSizeDp = 20f,
                chromeReserveDp = 76f,
            )

        /**
         * These are the smallest height caps of any tier. Its rootScaleFloor of 0.86 is below the
         * 0.88 used by medium and low, but above Default's 0.80.
         */
        private fun tiny() =
            Default.copy(
                tier = XmlImeSizeTier.TINY,
                maxRootHeightDp = 240,
                maxPanelHeightDp = 160,
                maxStandalonePanelHeightDp = 160,
                rootScaleFloor = 0.86f,
                toolbarHeightDp = 32,
                candidateBarHeightDp = 32,
                translationBarHeightDp = 38,
                keyHeightDp = 36f,
                keyVerticalMarginDp = 2f,
                keyTextSizeSp = 17f,
                keyHintTextSizeSp = 10f,
                actionTextSizeSp = 14f,
                keyIconSizeDp = 20f,
                chromeReserveDp = 72f,
            )
    }
}
