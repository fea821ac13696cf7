/*
 * Holds plain dimension values for a recording layout: overlay, waveform, mic and spacing sizes in
 * dp, and title and hint text sizes in sp.
 */
package com.talvirix.keyboard.ime.ui.xml.model

data class XmlRecordingLayoutSpec(
    val overlayHeightDp: Int,
    val waveformWidthDp: Int,
    val waveformHeightDp: Int,
    val micAreaHeightDp: Int,
    val titleTopSpacingDp: Int,
    val hintTopSpacingDp: Int,
    val waveformTopSpacingDp: Int,
    val micTopSpacingDp: Int,
    val titleTextSizeSp: Float,
    val hintTextSizeSp: Float,
    val micIconSizeDp: Int,
)
