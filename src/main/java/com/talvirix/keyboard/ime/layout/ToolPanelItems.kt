/*
 * Holds the fixed list of tool panel grid items and adapts it to the current keyboard state.
 * featureItems is built once, with every entry sharing the same background color. featureItemsFor
 * maps over that list and returns each entry unchanged except the floating_keyboard one. That
 * entry gets its label and icon from GameKeyboardToolbarSpec, chosen by whether the keyboard is in
 * FLOATING mode and by the Uyghur flag. Callers that need the game keyboard entry to match the
 * live mode should use featureItemsFor rather than featureItems.
 */
package com.talvirix.keyboard.ime.layout

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Gamepad
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.ui.graphics.Color

import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.model.KeyboardPresentationMode

object ToolPanelItems {

    /**
     * Item id and dispatched feature id can differ: "more" sends Feature("open_account"), and
     * floating_keyboard starts with a literal label rather than a resource id.
     */
    val featureItems = listOf(
        ToolPanelItem(
            id = "clipboard",
            icon = Icons.Default.ContentPaste,
            labelResId = R.string.tool_panel_clipboard,
            actionType = ToolPanelActionType.Feature("clipboard"),
            backgroundColor = Color(0xFFF3F4F6),
            iconColor = Color(0xFF6B7280)
        ),
        ToolPanelItem(
            id = "translate",
            icon = Icons.AutoMirrored.Filled.MenuBook,
            labelResId = R.string.tool_panel_translate,
            actionType = ToolPanelActionType.Feature("translate"),
            iconResId = R.drawable.ime_toolbar_panel_translate,
            backgroundColor = Color(0xFFF3F4F6),
            iconColor = Color.White
        ),
        ToolPanelItem(
            id = "keyboard_height",
            icon = Icons.Default.Keyboard,
            labelResId = R.string.tool_panel_keyboard_height,
            actionType = ToolPanelActionType.Feature("keyboard_height"),
            iconResId = R.drawable.ime_height,
            backgroundColor = Color(0xFFF3F4F6),
        ),
        ToolPanelItem(
            id = "floating_keyboard",
            icon = Icons.Default.Gamepad,
            label = "游戏键盘",
            actionType = ToolPanelActionType.Feature("floating_keyboard"),
            iconResId = R.drawable.ime_ic_gamepad,
            backgroundColor = Color(0xFFF3F4F6),
        ),
        ToolPanelItem(
            id = "more",
            icon = Icons.Default.MoreHoriz,
            labelResId = R.string.tool_panel_more,
            actionType = ToolPanelActionType.Feature("open_account"),
            backgroundColor = Color(0xFFF3F4F6),
            iconColor = Color(0xFF6B7280)
        )
    )

    fun featureItemsFor(
        presentationMode: KeyboardPresentationMode,
        isUyghur: Boolean
    ): List<ToolPanelItem> {
        // True only for FLOATING; every other presentation mode gets the non-floating label and
        // icon.
        val floatingActive = presentationMode == KeyboardPresentationMode.FLOATING
        return featureItems.map { item ->
            if (item.id != "floating_keyboard") {
                item
            } else {
                // copy keeps id, action, vector icon and colors, so the entry still dispatches
                // Feature("floating_keyboard") while only its text and drawable follow the mode.
                item.copy(
                    label = GameKeyboardToolbarSpec.label(
                        floatingActive,
                        isUyghur
                    ),
                    iconResId = GameKeyboardToolbarSpec.iconResId(
                        floatingActive
                    )
                )
            }
        }
    }
}
