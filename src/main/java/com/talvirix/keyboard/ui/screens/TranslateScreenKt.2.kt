/*
 * Provides a helper that creates a uniquely named temporary JPEG file in the app's external
 * pictures folder, Compose previews for the translate screen and the speech and camera bar, and a
 * popup shown while recording audio. The popup draws a white rounded card with a title, a row of
 * twenty thin bars whose heights follow the amplitude, and a cancel hint. The isCanceled flag
 * switches the bars to a flat pattern and switches the bars and hint to a red tone. The bars move
 * only when the caller recomposes the popup with new amplitude values.
 */
package com.talvirix.keyboard.ui.screens

import android.content.Context
import android.os.Environment
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.rememberNavController
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ui.theme.KatipTheme
import java.io.File

private fun createImageFile(context: Context): File {
    // When external storage is unavailable this can be null, and createTempFile then falls back to
    // the system temp directory.
    val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    // createTempFile adds random characters after the prefix, so two calls in the same millisecond
    // still get distinct names.
    return File.createTempFile("JPEG_${System.currentTimeMillis()}_", ".jpg", storageDir)
}

@Preview
@Composable
fun TranslateScreenPreview() {
    KatipTheme {
        TranslateScreen(rememberNavController())
    }
}

@Preview
@Composable
fun SpeechAndCameraBarPreview() {
    KatipTheme {
        SpeechAndCameraBar(
            onSpeechClick = {},
            onCameraClick = {},
            onPressStart = {},
            onPressEnd = { _ -> {} },
            isRecording = false
        )
    }
}

/**
 * Same as the previous preview except isRecording is true, to show the bar's recording state.
 */
@Preview
@Composable
fun SpeechAndCameraBarRecordingPreview() {
    KatipTheme {
        SpeechAndCameraBar(
            onSpeechClick = {},
            onCameraClick = {},
            onPressStart = {},
            onPressEnd = { _ -> {} },
            isRecording = true
        )
    }
}

@Composable
fun RecordingPopup(
    amplitude: Int,
    isCanceled: Boolean,
    modifier: Modifier = Modifier
) {
    val primaryColor = MaterialTheme.colorScheme.primary
    val cancelColor = Color(0xFFFF6B6B)
    // One colour is shared by all the bars, so cancelling recolours the whole waveform at once.
    val ringColor = if (isCanceled) cancelColor else primaryColor
    
    Column(
        modifier = modifier.wrapContentWidth().wrapContentHeight()
    ) {
        // widthIn comes after padding, so it limits the content to 400dp and the whole card can
        // reach 448dp.
        Column(
            modifier = Modifier
                .background(Color.White, RoundedCornerShape(16.dp))
                .padding(24.dp)
                .widthIn(max = 400.dp)
        ) {
            Text(
                text = stringResource(R.string.recoder),
                color = Color.Black,
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
            
            Spacer(modifier = Modifier.height(8.dp))

            
            // Together with the spacer above, this leaves a 32dp gap between the title and the
            // bars.
            Spacer(modifier = Modifier.height(24.dp))
            
            Row(
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().height(60.dp)
            ) {
                // Wave bars follow the amplitude; when canceled they stay small and flat
                repeat(20) { index ->
                    val waveHeight = if (isCanceled) {
                        // When canceled, heights repeat 8, 10 and 12dp by index % 3, so index 4
                        // gives 10dp.
                        8.dp + (index % 3 * 2).toFloat().dp
                    } else {
                        val base = 10f
                        // Amplitude is clamped to 0..100 and scaled to 0..40. For example, 50
                        // gives 20, and bar 0 (variation 1.2) becomes 10 + 24 = 34dp.
                        val dynamic = 40f * (amplitude.coerceIn(0, 100) / 100f)
                        val variation = when (index % 4) { 0 -> 1.2f; 1 -> 0.9f; 2 -> 1.1f; else -> 0.8f }
                        // Keeps bars inside the 60dp row. At amplitude 100, bar 0 would be 58 and
                        // is clamped to 50, while amplitude 0 makes every bar 10dp.
                        val finalHeight = (base + dynamic * variation).coerceIn(8f, 50f)
                        finalHeight.dp
                    }
                    
                    Box(
                        modifier = Modifier
                            .width(3.dp)
                            .height(waveHeight)
                            .background(
                                ringColor.copy(alpha = if (isCanceled) 0.6f else (0.7f + (index % 5) * 0.06f)),
                                RoundedCornerShape(1.5.dp)
                            )
                    )
                }
            }
            
            Spacer(modifier = Modifier.height(24.dp))
            // The hint turns the cancel red once isCanceled is set, so the user sees that
            // releasing will discard the recording.
            Text(
                text = stringResource(R.string.recoder_cancel),
                color = if (isCanceled) cancelColor else Color.Gray,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
