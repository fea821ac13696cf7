package com.talvirix.keyboard.ime.ui.xml.model

/**
 * Corner of a candidate where the cloud badge is placed.
 *
 * - [NONE]: no cloud badge
 */
enum class XmlCandidateCloudBadgeCorner {
    NONE,
    /**
     * The start and end corners are relative names, not left and right.
     */
    TOP_START,
    TOP_END,
}
