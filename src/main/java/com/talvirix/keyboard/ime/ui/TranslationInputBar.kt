/*
 * Draws the translation bar: a camera button, a native TranslationEditText hosted through
 * AndroidView, a translate button and a close button in one row. Data flows one way into the
 * editor: each recomposition pushes display's text, selection and revision into the view in
 * update. User edits and selection moves flow back out through onNativeEdit and onSelectionChange,
 * tagged with the revision last rendered. suppressEditorCallbacks is raised around the
 * programmatic writes so that they are not reported back as user edits.
 */
package com.talvirix.keyboard.ime.ui

import android.content.Context
import android.view.View
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.res.ResourcesCompat
import com.talvirix.keyboard.LanguageManager
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.model.KeyboardType
import com.talvirix.keyboard.ime.translation.TranslationEditorDisplay
import com.talvirix.keyboard.ime.translation.normalizedRenderSelection

// ========== TRANSLATION INPUT BAR UI ==========
/**
 * Translation input bar UI
 * Camera button, native text field, translate button and close button in one row.
 */
@Composable
fun TranslationInputBar(
    display: TranslationEditorDisplay,
    currentLanguage: KeyboardType,
    onNativeEdit: (String, Int, Int, Long) -> Unit = { _, _, _, _ -> },
    onSelectionChange: (Int, Int, Long) -> Unit = { _, _, _ -> },
    onCameraClick: () -> Unit,
    onTranslateClick: () -> Unit,
    onCloseClick: () -> Unit,
    context: Context,
    isDarkMode: Boolean = false,
    isLoading: Boolean = false,
    modifier: Modifier = Modifier
) {
    // One palette lookup per recomposition, so toggling isDarkMode recolours the bar and the
    // editor, because update re-applies the text and hint colours.
    val colors = KeyboardTheme.getColors(isDarkMode)
    // isUyghur comes from LanguageManager, not from currentLanguage; it drives layout direction,
    // text direction and the button font, while isUyghurInput below picks the editor font.
    val isUyghur = LanguageManager.getInstance(context).isUyghur()
    // The when must stay exhaustive over KeyboardType, so a new keyboard type needs a branch here;
    // English gets an empty hint.
    val placeholder = when (currentLanguage) {
        KeyboardType.CHINESE -> context.getString(R.string.translation_placeholder_chinese)
        KeyboardType.UYGHUR -> context.getString(R.string.translation_placeholder_uyghur)
        KeyboardType.ENGLISH -> ""
    }
    val buttonText = context.getString(R.string.translation_button)
    // 翻译输入框使用与输入语言匹配的字体。
    val isUyghurInput = currentLanguage == KeyboardType.UYGHUR
    
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.translationBarBackground, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clickable(onClick = onCameraClick),
            contentAlignment = Alignment.Center
        ) {
            // The camera icon reuses the close-icon tint so both side icons match.
            Icon(
                imageVector = Icons.Default.CameraAlt,
                contentDescription = "Camera / 相机",
                modifier = Modifier.size(24.dp),
                tint = colors.translationBarCloseIconColor
            )
        }

        // Only the AndroidView sits inside this provider, so the mirrored direction applies to the
        // editor slot, not to the buttons around it.
        CompositionLocalProvider(
            LocalLayoutDirection provides if (isUyghur) LayoutDirection.Rtl else LayoutDirection.Ltr
        ) {
            // factory runs once when the view is created; typeface, text direction and the two
            // listeners set here are not touched again by update.
            AndroidView(
                factory = { ctx ->
                    TranslationEditText(ctx).apply {
                        // 基础样式设置
                        setBackgroundColor(0x00000000)
                        setTextColor(colors.translationBarTextColor.toArgb())
                        setHintTextColor(colors.translationBarPlaceholderColor.toArgb())
                        hint = placeholder
                        maxLines = 1
                        textSize = 14f
                        typeface = ResourcesCompat.getFont(
                            ctx,
                            if (isUyghurInput) R.font.ukijekran else R.font.alibaba_health
                        )
                        setTextIsSelectable(true)
                        // 立即设置正确的文本方向，然后在 post 中请求焦点
                        // 初始时不获取焦点
                        textDirection = if (isUyghur) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
                        // Focus is switched off at creation and switched back on in post, so
                        // requestFocus runs only after the view has been attached.
                        isFocusable = false
                        isFocusableInTouchMode = false

                        // The edit listener is stored once at creation, so a different
                        // onNativeEdit lambda passed on a later recomposition does not reach this
                        // view.
                        onNativeEditListener = onNativeEdit
                        // Selection reports carry renderedRevision, the revision of the last
                        // display pushed in update, so the receiver can tell which state the
                        // selection refers to.
                        onSelectionChangedListener = { start, end ->
                            onSelectionChange(start, end, renderedRevision)
                        }

                        // post queues the block on the view's message queue, after the current
                        // layout pass.
                        post {
                            isFocusable = true
                            isFocusableInTouchMode = true
                            requestFocus()
                        }
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(36.dp)
                    .padding(horizontal = 12.dp),
                update = { editText ->
                    // 把状态展示到 TranslationEditText，更新期间屏蔽编辑回调。
                    editText.suppressEditorCallbacks = true
                    if (editText.text.toString() != display.text) {
                        // setText runs only when the text really differs, so unchanged
                        // recompositions do not reset the cursor or re-fire text watchers.
                        editText.setText(display.text)
                    }
                    val render = normalizedRenderSelection(
                        text = display.text,
                        selectionStart = display.selectionStart,
                        selectionEnd = display.selectionEnd
                    )
                    if (editText.selectionStart != render.start || editText.selectionEnd != render.end) {
                        // render holds the start and end that normalizedRenderSelection computes
                        // from display; setSelection is skipped when the view already matches.
                        editText.setSelection(render.start, render.end)
                    }
                    editText.renderedRevision = display.revision
                    editText.isEnabled = !isLoading
                    editText.suppressEditorCallbacks = false
                    editText.hint = placeholder
                    editText.setTextColor(colors.translationBarTextColor.toArgb())
                    editText.setHintTextColor(colors.translationBarPlaceholderColor.toArgb())
                }
            )
        }

        // clickable is disabled while isLoading, so repeated taps during a request do not call
        // onTranslateClick again.
        Box(
            modifier = Modifier
                .height(26.dp)
                .background(colors.translationBarButtonBg, RoundedCornerShape(8.dp))
                .clickable(enabled = !isLoading, onClick = onTranslateClick)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // The 150 ms Crossfade swaps the label for a spinner inside the fixed 26 dp height, so
            // the row height stays put while loading.
            Crossfade(
                targetState = isLoading,
                animationSpec = tween(durationMillis = 150),
                label = "translateButtonState"
            ) { loading ->
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = colors.translationBarButtonText,
                        strokeWidth = 2.dp
                    )
                } else {
                    // The button font follows the app language through isUyghur, unlike the editor
                    // font, which follows the input language.
                    Text(
                        text = buttonText,
                        color = colors.translationBarButtonText,
                        fontSize = 14.sp,
                        fontFamily = if (isUyghur) ukijEkranFontFamily else alibabaHealthFontFamily
                    )
                }
            }
        }
        // A 6 dp gap keeps the translate and close buttons apart.
        Spacer(modifier = Modifier.width(6.dp))
        // The close target is 26 dp around an 18 dp icon; unlike translate, it stays clickable
        // while loading.
        Box(
            modifier = Modifier
                .size(26.dp)
                .clickable(onClick = onCloseClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close / 关闭",
                modifier = Modifier.size(18.dp),
                tint = colors.translationBarCloseIconColor
            )
        }
    }
}
