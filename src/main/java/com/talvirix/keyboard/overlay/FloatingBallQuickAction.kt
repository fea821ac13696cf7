/*
 * Lists the actions offered by the floating ball's quick menu.
 */
package com.talvirix.keyboard.overlay

enum class FloatingBallQuickAction {
    OPEN_KEYBOARD_SETTINGS,
    OPEN_TRANSLATE,
    OPEN_MAIN_APP,
    CLOSE_MENU,
}
