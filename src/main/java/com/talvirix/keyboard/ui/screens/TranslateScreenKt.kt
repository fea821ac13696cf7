/*
 * Draws the bottom bar of the translate screen, with all sizes, paddings, offsets and font sizes
 * taken from a TranslateLayoutSpec. A background image is stretched across a Box, and three
 * controls are laid over it, aligned to the start, the center and the end. The two side rows each
 * use a press gesture that reports a down event and then exactly one of up or cancel. The start
 * side passes true to its callbacks and the end side passes false. The center image only forwards
 * a click to onCamera.
 */
package com.talvirix.keyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvirix.keyboard.R

// Content of the speech and camera bar at the bottom of the translate screen:
// a press-to-talk control on each side and a camera button in the middle.
@Composable
private fun speechAndCameraBarLambda100(
    modifier: Modifier,
    spec: TranslateLayoutSpec,
    onSpeechUyghurDown: (Boolean) -> Unit,
    onSpeechUyghurUp: (Boolean) -> Unit,
    onSpeechUyghurCancel: (Boolean) -> Unit,
    onCamera : () -> Unit,
    onSpeechChineseDown: (Boolean) -> Unit,
    onSpeechChineseUp: (Boolean) -> Unit,
    onSpeechChineseCancel: (Boolean) -> Unit
) {
    // Box draws its children in order, so the background image is listed first to sit behind the
    // three controls. The bar's height is fixed by spec.bottomBarHeightDp.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(spec.bottomBarHeightDp.dp)
            .background(Color.Transparent)
    ) {
        // FillBounds stretches the image to the bar's exact width and height without keeping its
        // aspect ratio, so the background covers the bar at any spec height.
        Image(
            painter = painterResource(id = R.drawable.botoom_o_navbar_bg),
            contentDescription = " Background",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )

        // --- Uyghur Speech Control (Start) ---
        Row(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .widthIn(max = spec.speechSideMaxWidthDp.dp)
                .padding(spec.bottomBarPaddingDp.dp)
                .background(Color.Transparent, shape = RoundedCornerShape(8.dp))
                .pointerInput(Unit) {
                    // onPress runs once per press. The down callback fires on touch, then
                    // tryAwaitRelease suspends until the pointer lifts (true, so up is reported)
                    // or the gesture is cancelled (false, so cancel is reported). The callers
                    // therefore always see down followed by one of up or cancel, never both.
                    detectTapGestures(
                        onPress = {
                            onSpeechUyghurDown(true)
                            if (!tryAwaitRelease()) onSpeechUyghurCancel(true) else onSpeechUyghurUp(true)
                        }
                    )
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The Box is speechTouchSizeDp square with the smaller or equal speechIconSizeDp icon
            // centered in it. This gives the icon a fixed slot in the row whatever the icon's
            // size.
            Box(modifier = Modifier.size(spec.speechTouchSizeDp.dp)) { // Increase clickable area
                Image(
                    painter = painterResource(id = R.drawable.microphone),
                    contentDescription = null,
                    modifier = Modifier
                        .size(spec.speechIconSizeDp.dp)
                        .align(Alignment.Center)
                )
            }
            // The gap between icon and label. The end control gets the same spacing from end
            // padding on its Text instead of a Spacer.
            Spacer(modifier = Modifier.width(spec.speechTextGapDp.dp))
            // One line with an ellipsis: a label wider than what remains of speechSideMaxWidthDp
            // is cut off rather than wrapped.
            Text(
                text = "بېسىپ سۆزلەڭ",
                color = Color(0xFF121212),
                fontSize = spec.speechTextFontSizeSp.sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        // --- Camera Control (Center) ---
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = spec.cameraOffsetYDp.dp)
                .clickable(enabled = true, onClick =  {
                    onCamera()
                })
        ) {
            // The Box's offset comes before clickable in the modifier chain. As a result, the
            // click area moves with the shifted icon, and the bar's height is unchanged by the
            // offset.
            Image(
                painter = painterResource(id = R.drawable.camera),
                contentDescription = null,
                modifier = Modifier.size(spec.cameraSizeDp.dp)
            )
        }

        // --- Chinese Speech Control (End) ---
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .widthIn(max = spec.speechSideMaxWidthDp.dp)
                .padding(spec.bottomBarPaddingDp.dp)
                .background(Color.Transparent, shape = RoundedCornerShape(8.dp))
                .pointerInput(Unit) {
                    // Same press pattern as the start control, but it passes false. The row lists
                    // text before icon, so the microphone sits at the bar's outer end edge,
                    // mirroring the start side.
                    detectTapGestures(
                        onPress = {
                            onSpeechChineseDown(false)
                            if (!tryAwaitRelease()) onSpeechChineseCancel(false) else onSpeechChineseUp(false)
                        }
                    )
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The end padding here does the work of the Spacer on the start side, placing
            // speechTextGapDp between the label and the microphone.
            Text(
                text = "按住说中文",
                color = Color(0xFF121212),
                fontSize = spec.speechTextFontSizeSp.sp,
                modifier = Modifier.padding(start = 0.dp, end = spec.speechTextGapDp.dp, top = 0.dp, bottom = 0.dp),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Box(modifier = Modifier.size(spec.speechTouchSizeDp.dp)) { // Increase clickable area
                Image(
                    painter = painterResource(id = R.drawable.microphone),
                    contentDescription = null,
                    modifier = Modifier
                        .size(spec.speechIconSizeDp.dp)
                        .align(Alignment.Center)
                )
            }
        }
    }
}
