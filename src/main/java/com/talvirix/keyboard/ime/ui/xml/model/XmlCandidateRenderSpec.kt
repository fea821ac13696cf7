/*
 * Immutable value describing how one candidate is drawn: its text, font resource, primary flag and
 * origin, plus cloud badge placement, which is hidden by default.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import android.view.Gravity
import com.talvirix.keyboard.ime.engine.CandidateSource

data class XmlCandidateRenderSpec(
    val originalIndex: Int,
    val text: String,
    val fontResId: Int,
    val isPrimary: Boolean,
    val source: CandidateSource = CandidateSource.DICTIONARY,
    val showsCloudBadge: Boolean = false,
    val cloudBadgeCorner: XmlCandidateCloudBadgeCorner = XmlCandidateCloudBadgeCorner.NONE,
    val cloudBadgeGravity: Int = Gravity.NO_GRAVITY,
)
