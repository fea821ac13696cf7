/*
 * Size buckets ordered from largest to smallest, as assigned by AppScreenLayoutProfile.from.
 */
package com.talvirix.keyboard.ui.screens

internal enum class AppScreenSizeClass {
    NORMAL,
    SMALL,
    COMPACT,
    TINY,
}
