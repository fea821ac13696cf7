/*
 * Bundles whether the candidate viewport should align and which focus direction to use.
 */
package com.talvirix.keyboard.ime.ui.xml.model

data class XmlCandidateViewportAlignmentRequest(
    val shouldAlign: Boolean,
    val focusDirection: Int,
)
