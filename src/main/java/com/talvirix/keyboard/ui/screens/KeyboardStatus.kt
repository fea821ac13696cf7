/*
 * Tracks whether the keyboard is enabled and, if so, also selected.
 */
package com.talvirix.keyboard.ui.screens

internal enum class KeyboardStatus {
    NOT_ENABLED,
    ENABLED_NOT_SELECTED,
    ENABLED_AND_SELECTED
}
