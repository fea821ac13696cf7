/*
 * Derives the keyboard's height caps from the measured viewport height and screen density. It
 * picks an XmlImeSizeProfile and copies that profile's root, panel and standalone-panel caps and
 * its scale floor into an immutable spec. from() returns Default when the density is not positive
 * or no height is known at all.
 */
package com.talvirix.keyboard.ime.ui.xml.model

/** Immutable viewport-derived sizing for the keyboard, backed by an [XmlImeSizeProfile]. */
data class XmlImeViewportLayoutSpec(
    val availableHeightDp: Float,
    val isCompact: Boolean,
    val maxRootHeightDp: Int,
    val maxPanelHeightDp: Int,
    val maxStandalonePanelHeightDp: Int,
    val rootScaleFloor: Float,
    val isFloating: Boolean = false,
    val sizeProfile: XmlImeSizeProfile = XmlImeSizeProfile.Default,
) {
    /**
     * The caps and profile switch to XmlImeSizeProfile.Floating, but availableHeightDp and
     * isCompact are kept from the receiver and are not recomputed for the floating profile.
     */
    fun asFloating(): XmlImeViewportLayoutSpec =
        copy(
            maxRootHeightDp = XmlImeSizeProfile.Floating.maxRootHeightDp,
            maxPanelHeightDp = XmlImeSizeProfile.Floating.maxPanelHeightDp,
            maxStandalonePanelHeightDp = XmlImeSizeProfile.Floating.maxStandalonePanelHeightDp,
            rootScaleFloor = XmlImeSizeProfile.Floating.rootScaleFloor,
            isFloating = true,
            sizeProfile = XmlImeSizeProfile.Floating,
        )

    companion object {
        const val DefaultRootHeightDp: Int = 312
        const val LowCompactRootHeightDp: Int = 280
        const val TinyCompactRootHeightDp: Int = 240
        const val MediumCompactRootHeightDp: Int = 280
        const val DefaultPanelHeightDp: Int = 224
        const val DefaultStandalonePanelHeightDp: Int = 264
        const val TinyCompactPanelHeightDp: Int = 160
        const val MediumCompactPanelHeightDp: Int = 192
        private const val DefaultRootScaleFloor = 0.80f

        // from() returns this value when it has no usable density or height, and its
        // availableHeightDp is 0.
        val Default: XmlImeViewportLayoutSpec =
            XmlImeViewportLayoutSpec(
                availableHeightDp = 0f,
                isCompact = false,
                maxRootHeightDp = DefaultRootHeightDp,
                maxPanelHeightDp = DefaultPanelHeightDp,
                maxStandalonePanelHeightDp = DefaultStandalonePanelHeightDp,
                rootScaleFloor = DefaultRootScaleFloor,
                isFloating = false,
                sizeProfile = XmlImeSizeProfile.Default,
            )

        fun from(
            availableHeightPx: Int,
            density: Float,
            fallbackScreenHeightDp: Int = 0,
        ): XmlImeViewportLayoutSpec {
            // A zero density would divide by zero below, and a negative one would flip the sign of
            // the height.
            if (density <= 0f) return Default
            // For example, 1560 px at density 2.5 gives 624 dp. With no measured pixels and an 800
            // dp screen, the height becomes 400 dp.
            val availableDp = when {
                availableHeightPx > 0 -> availableHeightPx / density
                fallbackScreenHeightDp > 0 -> fallbackScreenHeightDp / 2f
                else -> return Default
            }
            // The profile is picked from half the screen height when known, else from the measured height.
            val profileHeightDp = if (fallbackScreenHeightDp > 0) fallbackScreenHeightDp / 2f else availableDp
            // For example, a 624 dp measurement on an 800 dp screen still picks the profile for
            // 400 dp, so the same screen gives the same caps whatever height was measured.
            val profile = XmlImeSizeProfile.fromAvailableHeightDp(profileHeightDp)
            // The spec is compact only when the chosen profile caps panels below
            // DefaultPanelHeightDp (224), so isCompact is fixed by the profile rather than by the
            // measured height.
            return XmlImeViewportLayoutSpec(
                availableHeightDp = availableDp,
                isCompact = profile.maxPanelHeightDp < DefaultPanelHeightDp,
                maxRootHeightDp = profile.maxRootHeightDp,
                maxPanelHeightDp = profile.maxPanelHeightDp,
                maxStandalonePanelHeightDp = profile.maxStandalonePanelHeightDp,
                rootScaleFloor = profile.rootScaleFloor,
                sizeProfile = profile,
            )
        }
    }
}
