/*
 * Binds a translation input bar inside an IME layout. It looks up its child views once and
 * forwards camera, submit and close clicks, native edits and selection changes to
 * ImeKeyboardCallbacks. On each call, render repaints colours, fonts, text, selection and loading
 * state from ImeKeyboardRenderState. updateSizeProfile rescales each child relative to the default
 * profile's bar height and skips the work when nothing changed. wasVisible carries visibility from
 * one render to the next so focus is decided by whether the bar has just appeared.
 */
package com.talvirix.keyboard.ime.ui.xml.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.talvirix.keyboard.LanguageManager
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.model.KeyboardType
import com.talvirix.keyboard.ime.translation.TranslationEditorDisplay
import com.talvirix.keyboard.ime.translation.normalizedRenderSelection
import com.talvirix.keyboard.ime.translation.translationEditorDisplay
import com.talvirix.keyboard.ime.translation.TranslationRenderPolicy
import com.talvirix.keyboard.ime.ui.TranslationEditText
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardCallbacks
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardRenderState
import com.talvirix.keyboard.ime.ui.xml.model.XmlImeSizeProfile
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardPalette

class XmlTranslationBarView(
    private val root: View,
    private val callbacks: ImeKeyboardCallbacks,
) {
    private val surface: View = root.findViewById(R.id.translationBarSurface)
    private val cameraButton: ImageButton = root.findViewById(R.id.translationCamera)
    private val editText: TranslationEditText = root.findViewById(R.id.translationInput)
    private val submitButton: FrameLayout = root.findViewById(R.id.translationSubmit)
    private val submitText: TextView = root.findViewById(R.id.translationSubmitText)
    private val loading: ProgressBar = root.findViewById(R.id.translationLoading)
    private val closeButton: ImageButton = root.findViewById(R.id.translationClose)
    /**
     * Set true only at the end of a render that showed the bar, and reset by the hidden path, so
     * TranslationRenderPolicy can tell a fresh appearance from a repeat render.
     */
    private var wasVisible = false
    /**
     * Starts at Default, so a first call with Default still applies sizes unless the root already
     * has the matching height.
     */
    private var sizeProfile: XmlImeSizeProfile = XmlImeSizeProfile.Default

    init {
        cameraButton.contentDescription = "Camera"
        submitButton.contentDescription = "Translate"
        closeButton.contentDescription = "Close"
        cameraButton.setOnClickListener { callbacks.onCameraClick() }
        submitButton.setOnClickListener { callbacks.onTranslationSubmit() }
        closeButton.setOnClickListener { callbacks.onTranslationClose() }
        editText.setTextIsSelectable(true)
        editText.onNativeEditListener = callbacks.onTranslationNativeEdit
        // Each selection change is tagged with renderedRevision, which render sets from the
        // displayed editor state, so the receiver can match the selection to the text it came
        // from.
        editText.onSelectionChangedListener = { start, end ->
            callbacks.onTranslationSelectionChange(start, end, editText.renderedRevision)
        }
    }

    fun updateSizeProfile(profile: XmlImeSizeProfile) {
        // Skips only when the profile is equal and the root already has the target height; a root
        // whose params are missing or were replaced is resized again.
        if (profile == sizeProfile &&
            root.layoutParams?.height == root.context.dpToPx(profile.translationBarHeightDp.toFloat())
        ) return
        sizeProfile = profile
        val context = root.context
        // Every scaled size is a ratio to the default bar height, for example a profile 1.5 times
        // the default gives scale 1.5 and a 45dp camera button.
        val scale = profile.translationBarHeightDp.toFloat() / XmlImeSizeProfile.Default.translationBarHeightDp
        root.layoutParams = root.layoutParams.applyFixedHeight(context.dpToPx(profile.translationBarHeightDp.toFloat()))
        // Vertical padding is 6dp times scale but never under 4dp, so scale 0.5 yields 4dp rather
        // than 3dp; horizontal padding stays at 8dp.
        root.setPadding(
            context.dpToPx(8f),
            context.dpToPx((6f * scale).coerceAtLeast(4f)),
            context.dpToPx(8f),
            context.dpToPx((6f * scale).coerceAtLeast(4f)),
        )
        // Horizontal surface padding is fixed and does not follow scale.
        surface.setPadding(context.dpToPx(12f), 0, context.dpToPx(12f), 0)
        cameraButton.layoutParams = cameraButton.layoutParams.applyFixedSize(context.dpToPx(30f * scale))
        cameraButton.setPadding(context.dpToPx(3f * scale), context.dpToPx(3f * scale), context.dpToPx(3f * scale), context.dpToPx(3f * scale))
        editText.layoutParams = editText.layoutParams.applyFixedHeight(context.dpToPx(36f * scale))
        // Sizes are in sp, so the user's font scale also applies on top of scale.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f * scale)
        submitButton.layoutParams = submitButton.layoutParams.applyFixedHeight(context.dpToPx(26f * scale))
        submitButton.minimumWidth = context.dpToPx(52f * scale)
        submitButton.setPadding(context.dpToPx(12f * scale), 0, context.dpToPx(12f * scale), 0)
        submitText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f * scale)
        loading.layoutParams = loading.layoutParams.applyFixedSize(context.dpToPx(16f * scale))
        closeButton.layoutParams = closeButton.layoutParams.applyFixedSize(context.dpToPx(26f * scale))
        closeButton.setPadding(context.dpToPx(4f * scale), context.dpToPx(4f * scale), context.dpToPx(4f * scale), context.dpToPx(4f * scale))
    }

    fun render(state: ImeKeyboardRenderState, palette: XmlKeyboardPalette) {
        // The hidden path clears wasVisible so the next showing counts as a new appearance.
        if (!state.keyboardState.showTranslationBar || state.keyboardState.currentType == KeyboardType.ENGLISH) {
            root.visibility = View.GONE
            wasVisible = false
            return
        }
        // isVisible is always true here because the hidden case has already returned.
        val focusPolicy = TranslationRenderPolicy(
            wasVisible = wasVisible,
            isVisible = true,
        )
        root.visibility = View.VISIBLE
        root.setBackgroundColor(palette.keyboardBackground)
        // A new GradientDrawable is built on every render with the palette colour and corner
        // radius.
        surface.background = palette.translationBarBackground.roundedDrawable(root.context.dpToPx(12f))
        submitButton.background = palette.translationBarButtonBg.roundedDrawable(root.context.dpToPx(8f))
        cameraButton.imageTintList = ColorStateList.valueOf(palette.translationBarCloseIconColor)
        closeButton.imageTintList = ColorStateList.valueOf(palette.translationBarCloseIconColor)
        submitText.setTextColor(palette.translationBarButtonText)
        editText.setTextColor(palette.translationBarTextColor)
        editText.setHintTextColor(palette.translationBarPlaceholderColor)
        editText.hint = translationPlaceholder(root.context, state.keyboardState.currentType)
        // The input font follows the keyboard type, while text direction and the submit font below
        // follow LanguageManager.isUyghur, so the two can differ; a null font falls back to
        // Typeface.DEFAULT.
        editText.typeface = ResourcesCompat.getFont(
            root.context,
            if (state.keyboardState.currentType == KeyboardType.UYGHUR) {
                R.font.ukijekran
            } else {
                R.font.alibaba_health
            },
        ) ?: Typeface.DEFAULT

        val languageManager = LanguageManager.getInstance(root.context)
        editText.textDirection = if (languageManager.isUyghur) android.view.View.TEXT_DIRECTION_RTL else android.view.View.TEXT_DIRECTION_LTR
        submitText.typeface = ResourcesCompat.getFont(
            root.context,
            if (languageManager.isUyghur) {
                R.font.ukijekran
            } else {
                R.font.alibaba_health
            },
        ) ?: Typeface.DEFAULT

        val display = translationDisplay(state)
        // Raised before the programmatic text and selection writes and cleared only after the
        // revision and enabled state are set, so all of those writes happen inside that window.
        editText.suppressEditorCallbacks = true
        // Text is only replaced when it differs, so an unchanged render does not rewrite the
        // field.
        if (editText.text.toString() != display.text) {
            editText.setText(display.text)
        }
        // The selection is normalised against display.text before use, since EditText.setSelection
        // throws on offsets outside the text.
        val selection = normalizedRenderSelection(
            text = display.text,
            selectionStart = display.selectionStart,
            selectionEnd = display.selectionEnd,
        )
        if (editText.selectionStart != selection.start || editText.selectionEnd != selection.end) {
            editText.setSelection(selection.start, selection.end)
        }
        editText.renderedRevision = display.revision
        editText.isEnabled = !state.showTranslationLoading
        editText.suppressEditorCallbacks = false
        if (focusPolicy.shouldRequestFocus) {
            // Posted so the focus request runs after the current pass, once the view has been made
            // visible.
            editText.post { editText.requestFocus() }
        }
        wasVisible = true
        submitText.text = root.context.getString(R.string.translation_button)
        // While loading, the label is swapped for the spinner and the button is disabled and
        // dimmed to 0.85 alpha.
        submitText.visibility = if (state.showTranslationLoading) View.GONE else View.VISIBLE
        loading.visibility = if (state.showTranslationLoading) View.VISIBLE else View.GONE
        submitButton.isEnabled = !state.showTranslationLoading
        submitButton.alpha = if (state.showTranslationLoading) 0.85f else 1f
    }

    private fun translationDisplay(state: ImeKeyboardRenderState): TranslationEditorDisplay {
        // Composing text exists only for the Chinese keyboard while composing: displayText, or
        // rawInput when displayText is empty, plus a space when hasTrailingSpace is set;
        // displayText "" with rawInput "ni" and a trailing space gives "ni ".
        val composingText = if (state.keyboardState.currentType == KeyboardType.CHINESE && state.isComposing) {
            buildString {
                append(state.displayText.ifEmpty { state.rawInput })
                if (state.hasTrailingSpace) append(" ")
            }
        } else ""
        val baseEditor = state.keyboardState.translationEditor
        // A composition is started only when there is composing text and the editor has no
        // composition range yet, so an existing range is passed through unchanged.
        val editor = if (composingText.isNotEmpty() && baseEditor.compositionRange == null) {
            baseEditor.beginComposition()
        } else {
            baseEditor
        }
        return translationEditorDisplay(editor, composingText)
    }

    private fun translationPlaceholder(context: Context, type: KeyboardType): String {
        return when (type) {
            KeyboardType.CHINESE -> context.getString(R.string.translation_placeholder_chinese)
            KeyboardType.UYGHUR -> context.getString(R.string.translation_placeholder_uyghur)
            // The English case is never reached from render, which hides the bar for English
            // first.
            KeyboardType.ENGLISH -> ""
        }
    }

    /**
     * Turns an ARGB colour int into a filled rectangle with the given corner radius in pixels.
     */
    private fun Int.roundedDrawable(radiusPx: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(this@roundedDrawable)
            cornerRadius = radiusPx.toFloat()
        }
    }

    /**
     * toInt truncates, so 30dp at density 2.625 is 78.75 and becomes 78px.
     */
    private fun Context.dpToPx(dp: Float): Int =
        (dp * resources.displayMetrics.density).toInt()

    /**
     * With no params it creates new ones with MATCH_PARENT width; otherwise it edits the existing
     * object and returns it, and the caller's reassignment of layoutParams makes the view lay out
     * again.
     */
    private fun ViewGroup.LayoutParams?.applyFixedHeight(heightPx: Int): ViewGroup.LayoutParams {
        val params = this ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx)
        if (params.height != heightPx) params.height = heightPx
        return params
    }

    /**
     * Makes the view square: both width and height are set to sizePx, and missing params are
     * created at that size.
     */
    private fun ViewGroup.LayoutParams?.applyFixedSize(sizePx: Int): ViewGroup.LayoutParams {
        val params = this ?: ViewGroup.LayoutParams(sizePx, sizePx)
        if (params.width != sizePx) params.width = sizePx
        if (params.height != sizePx) params.height = sizePx
        return params
    }

}
