/*
 * Lists the size tiers from the largest layout to the smallest, matching fromAvailableHeightDp's
 * thresholds.
 */
package com.talvirix.keyboard.ime.ui.xml.model

enum class XmlImeSizeTier {
    DEFAULT,
    MEDIUM,
    LOW,
    TINY,
}
