/*
 * Shows the voice-recording panel of the keyboard: a prompt title and subtitle, a looping Lottie
 * wave that plays only while the amplitude suggests speech, and a half-ellipse key holding a
 * microphone icon. The caller passes the current amplitude, language code and swipe-up-to-cancel
 * flag on each recomposition. All colours come from the theme palette for the dark-mode flag. The
 * cancel flag changes both the subtitle and the background.
 */
package com.talvirix.keyboard.ime.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.talvirix.keyboard.ime.ui.KeyboardLayoutConfig
import com.talvirix.keyboard.ime.ui.KeyboardTheme
import com.talvirix.keyboard.ime.ui.alibabaHealthFontFamily
import com.talvirix.keyboard.ime.ui.ukijEkranFontFamily

import kotlinx.coroutines.delay

/**
 * 录音中状态页: 提示文字 + Lottie 波动动画 + 主键 top half-circle 麦克风图标。
 *
 * isSwipeUpToCancel 为 true 时显示取消提示, 并改用 recordingPopupCancelBg 作背景。
 * amplitude<=2 时动画暂停停在第 1 帧。
 */
@Composable
fun RecordingLayout(
    amplitude: Int,
    language: String,
    isDarkMode: Boolean = false,
    isSwipeUpToCancel: Boolean = false,
    modifier: Modifier = Modifier
) {
    val colors = KeyboardTheme.getColors(isDarkMode)

    // Only "uy" selects the Uyghur title, so "zh" and any other code get the Chinese prompt.
    val promptTitle = if (language == "uy") "ئۇيغۇرچە سۆزلەڭ" else "请说普通话"
    // The cancel flag is tested before the language, so while cancelling only the cancel hint
    // shows, in Chinese for "zh" and in Uyghur for any other code.
    val promptSubTitle = when {
        isSwipeUpToCancel && language == "zh" -> "松手取消"
        isSwipeUpToCancel -> "قۇيۇپ بېرىپ بىكار قىلىڭ"
        language == "zh" -> "松开发送，上滑取消"
        else -> "ئۈستىگە سىرىپ بېكار قىلىڭ"
    }
    val titleColor = colors.recordingPopupTitleColor
    val textColor = colors.recordingPopupHintColor
    val backgroundColor = colors.recordingPopupBackground
    val cancelBackgroundColor = colors.recordingPopupCancelBg
    val foregroundColor = colors.accentColor

    // This uses the same "uy" test as the title, and both texts share this font family.
    val titleFontFamily = if (language == "uy") ukijEkranFontFamily else alibabaHealthFontFamily

    // The height is fixed to KeyboardLayoutConfig.keysAreaHeight, and the children are centred
    // vertically within it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(KeyboardLayoutConfig.keysAreaHeight)
            .background(if (isSwipeUpToCancel) cancelBackgroundColor else backgroundColor),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = promptTitle,
            color = titleColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = titleFontFamily,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = promptSubTitle,
            color = textColor,
            fontSize = 12.sp,
            fontFamily = titleFontFamily,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(20.dp))

        // Lottie 波动动画: 有声音时播放。amplitude<=2 暂停停在第 1 帧;
        // 120ms 关闭宽限带轻微滞后(免抖动)。
        Box(
            modifier = Modifier.size(width = 160.dp, height = 64.dp),
            contentAlignment = Alignment.Center
        ) {
            // The initial value comes from the first amplitude, so the wave starts playing at once
            // if speech is already under way.
            var hasSpokeRecently by remember { mutableStateOf(amplitude > 2) }
            // Keyed on amplitude, each new value cancels the running effect. A quiet spell
            // therefore only clears the flag after 120ms with no change: with 5 then 1 at t=0 and
            // 0 at t=100, the delay restarts and the flag clears at t=220. If 8 arrives at t=50,
            // the flag stays true.
            LaunchedEffect(amplitude) {
                if (amplitude > 2) { hasSpokeRecently = true }
                else { delay(120); hasSpokeRecently = false }
            }
            // The composition loads asynchronously from assets and stays null until it has been
            // parsed.
            val composition by rememberLottieComposition(LottieCompositionSpec.Asset("recording.json"))
            // While playing, progress loops without end. When paused, it holds wherever it
            // stopped.
            val progress by animateLottieCompositionAsState(
                composition = composition,
                isPlaying = hasSpokeRecently,
                iterations = LottieConstants.IterateForever
            )
            // Until the composition loads, nothing is drawn, but the Box still reserves its
            // 160x64dp slot.
            if (composition != null) {
                LottieAnimation(
                    composition = composition,
                    progress = { if (hasSpokeRecently) progress else 0f },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        // 主键大 top half-circle(宽高比 3:1)+ 麦克风图标。
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(3f)
                .clip(TopSemicircleShape)
                .background(colors.keyboardBackground),
            contentAlignment = Alignment.Center
        ) {
            // The 28dp icon is centred in the half-ellipse and tinted with the accent colour.
            Icon(
                imageVector = Icons.Default.Mic,
                contentDescription = "Recording",
                modifier = Modifier.size(28.dp),
                tint = foregroundColor
            )
        }
    }
}

/**
 * The arc's bounding rect is twice the shape's height, so its centre lies on the bottom edge. With
 * the 3:1 box, a width of 360 and height of 120 give a 360x240 rect. The upper half of that
 * ellipse has radii 180 and 120, which makes it a half-ellipse rather than a circle.
 */
private val TopSemicircleShape = object : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
        Outline.Generic(Path().apply {
            // The path starts at the bottom-left, which is also where the 180-degree arc begins.
            // The arc sweeps over the top to the bottom-right, and close() draws the straight
            // bottom edge.
            moveTo(0f, size.height)
            arcTo(Rect(0f, 0f, size.width, 2f * size.height), 180f, 180f, false)
            close()
        })
}
