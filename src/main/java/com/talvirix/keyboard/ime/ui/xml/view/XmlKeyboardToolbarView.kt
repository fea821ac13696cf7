/*
 * Binds an already inflated toolbar layout to keyboard callbacks and redraws it from render state.
 * The init block gives all eight buttons their accessibility labels and click handlers, and sets
 * the four fixed icons. Clicks go straight to ImeKeyboardCallbacks, and the language buttons pass
 * their KeyboardType. updateSizeProfile sets the root's pixel height from the profile. render
 * chooses root visibility, the translate button's state and icon, which language icon is selected,
 * and the background colour.
 */
package com.talvirix.keyboard.ime.ui.xml.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.model.KeyboardType
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardCallbacks
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardRenderState
import com.talvirix.keyboard.ime.ui.xml.model.XmlImeSizeProfile
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardLayoutResolver
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardPalette

class XmlKeyboardToolbarView(
    private val root: View,
    private val callbacks: ImeKeyboardCallbacks
) {
    private companion object {
        /**
         * Alpha for the translate button while render has it disabled on the English layout.
         */
        const val DisabledToolbarAlpha = 0.4f
    }

    private val collapseButton: ImageButton = root.findViewById(R.id.toolbarCollapse)
    private val toolPanelButton: ImageButton = root.findViewById(R.id.toolbarToolPanel)
    private val layoutSelectorButton: ImageButton = root.findViewById(R.id.toolbarLayoutSelector)
    private val emojiButton: ImageButton = root.findViewById(R.id.toolbarEmoji)
    private val translateButton: ImageButton = root.findViewById(R.id.toolbarTranslate)
    private val chineseButton: ImageButton = root.findViewById(R.id.toolbarChinese)
    private val englishButton: ImageButton = root.findViewById(R.id.toolbarEnglish)
    private val uyghurButton: ImageButton = root.findViewById(R.id.toolbarUyghur)
    /**
     * Starts at Default, so a first update with Default still applies if the root height differs.
     */
    private var sizeProfile: XmlImeSizeProfile = XmlImeSizeProfile.Default

    init {
        // Six dp in whole pixels, truncated: density 2.75 gives 16.5, so 16 px. Only the collapse
        // button is padded.
        val buttonPadding = (root.resources.displayMetrics.density * 6f).toInt()
        collapseButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding)
        collapseButton.setImageResource(R.drawable.arrow_down)
        toolPanelButton.setImageResource(R.drawable.app_t)
        layoutSelectorButton.setImageResource(R.drawable.ime_layout_selector)
        emojiButton.setImageResource(R.drawable.emojis)
        collapseButton.contentDescription = "Collapse keyboard"
        toolPanelButton.contentDescription = "Tool panel"
        layoutSelectorButton.contentDescription = "Layout selector"
        emojiButton.contentDescription = "Emojis"
        translateButton.contentDescription = "Translate"
        chineseButton.contentDescription = "Chinese"
        englishButton.contentDescription = "English"
        uyghurButton.contentDescription = "Uyghur"

        collapseButton.setOnClickListener { callbacks.onCollapseKeyboard() }
        toolPanelButton.setOnClickListener { callbacks.onToolPanelClick() }
        layoutSelectorButton.setOnClickListener { callbacks.onLayoutSelectorClick() }
        emojiButton.setOnClickListener { callbacks.onEmojiClick() }
        // Forwards the click only while render has left the button enabled, so the English layout
        // never asks for translation.
        translateButton.setOnClickListener {
            if (translateButton.isEnabled) {
                callbacks.onTranslateClick()
            }
        }
        chineseButton.setOnClickListener { callbacks.onLanguageSwitch(KeyboardType.CHINESE) }
        englishButton.setOnClickListener { callbacks.onLanguageSwitch(KeyboardType.ENGLISH) }
        uyghurButton.setOnClickListener { callbacks.onLanguageSwitch(KeyboardType.UYGHUR) }
    }

    fun updateSizeProfile(profile: XmlImeSizeProfile) {
        // Returns early only when the profile is unchanged and the root already has the matching
        // height, so a height changed elsewhere is still restored.
        if (profile == sizeProfile && root.layoutParams?.height == dpToPx(root.context, profile.toolbarHeightDp)) {
            return
        }

        sizeProfile = profile
        // The params are reassigned rather than only mutated so the view lays out again at the new
        // height; for example, 40 dp at density 2.5 becomes 100 px.
        root.layoutParams = applyFixedHeight(
            layoutParams = root.layoutParams,
            heightPx = dpToPx(root.context, profile.toolbarHeightDp)
        )
    }

    fun render(
        state: ImeKeyboardRenderState,
        palette: XmlKeyboardPalette
    ) {
        // INVISIBLE keeps the toolbar's space when it is hidden but must stay reserved; GONE gives
        // that space up.
        val showToolbar = XmlKeyboardLayoutResolver.shouldShowToolbar(state)
        root.visibility = when {
            showToolbar -> View.VISIBLE
            XmlKeyboardLayoutResolver.shouldReserveToolbarSpace(state) -> View.INVISIBLE
            else -> View.GONE
        }

        val currentType = state.keyboardState.currentType
        // Translation is unavailable on English. The selected icon needs both availability and an
        // open translation bar, so English with showTranslationBar set still shows the plain icon.
        val translationEnabled = currentType != KeyboardType.ENGLISH
        val showTranslation = translationEnabled && state.keyboardState.showTranslationBar
        translateButton.setImageResource(
            if (showTranslation) R.drawable.translate_selectd else R.drawable.translate
        )
        translateButton.isEnabled = translationEnabled
        translateButton.alpha = if (translationEnabled) 1f else DisabledToolbarAlpha

        // Only the icon matching currentType uses its selected drawable; any other type leaves all
        // three plain.
        chineseButton.setImageResource(
            if (currentType == KeyboardType.CHINESE) R.drawable.cn_s else R.drawable.cn
        )
        englishButton.setImageResource(
            if (currentType == KeyboardType.ENGLISH) R.drawable.en_s else R.drawable.en
        )
        uyghurButton.setImageResource(
            if (currentType == KeyboardType.UYGHUR) R.drawable.uy_s else R.drawable.uy
        )

        root.setBackgroundColor(palette.keyboardBackground)
    }

    /**
     * Truncates toward zero: 41 dp at density 2.625 is 107.6, which gives 107 px.
     * updateSizeProfile uses this for both its comparison and the assignment, so they agree.
     */
    private fun dpToPx(context: Context, dp: Number): Int {
        return (dp.toFloat() * context.resources.displayMetrics.density).toInt()
    }

    /**
     * With no existing params, builds MATCH_PARENT-wide params at the target height. Otherwise it
     * edits the existing object in place and returns it, keeping its class and other fields.
     */
    private fun applyFixedHeight(
        layoutParams: ViewGroup.LayoutParams?,
        heightPx: Int
    ): ViewGroup.LayoutParams {
        return (layoutParams ?: ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            heightPx
        )).also { updated ->
            if (updated.height != heightPx) {
                updated.height = heightPx
            }
        }
    }
}
