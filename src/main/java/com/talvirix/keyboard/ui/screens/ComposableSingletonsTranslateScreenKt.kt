package com.talvirix.keyboard.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Static composable lambdas used by TranslateScreen.
 */
internal object ComposableSingletonsTranslateScreenKt {
    /** Hint text asking the user to enter content to translate */
    val columnLambda: @Composable () -> Unit = {
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The Chinese prompt comes first at 16sp and the Uyghur line below repeats it at 12sp.
            // Both share one fully opaque grey (alpha byte FF), so they read as a single hint.
            Text(text = "请输入翻译内容", fontSize = 16.sp, color = Color(0xFFB2BAC7))
            // A 3dp gap keeps the two lines visually grouped as one placeholder.
            Spacer(modifier = Modifier.height(3.dp))
            Text(text = "تەرجىمە قىلىدىغان مەزمۇننى كىرگۈزۈڭ", fontSize = 12.sp, color = Color(0xFFB2BAC7))
        }
    }

    /** Centered progress indicator list item */
    val progressItemLambda: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
            // No progress value is passed, so the spinner is indeterminate and keeps turning for
            // as long as this item stays in the list.
            CircularProgressIndicator()
        }
    }

    /** SpeechAndCameraBar with no-op callbacks and the flag off */
    val speechBarLambda: @Composable () -> Unit = {
        SpeechAndCameraBar({}, {}, {}, {}, {}, {}, {}, false, null)
    }

    /** SpeechAndCameraBar with no-op callbacks, the flag on and "zh" */
    val speechBarLambdaZh: @Composable () -> Unit = {
        SpeechAndCameraBar({}, {}, {}, {}, {}, {}, {}, true, "zh")
    }

    /** RecordingPopup at level 50 with the flag off */
    val recordingPopupLambda: @Composable () -> Unit = {
        RecordingPopup(50, false)
    }

    /** RecordingPopup at level 50 with the flag on */
    val recordingPopupLambdaTrue: @Composable () -> Unit = {
        RecordingPopup(50, true)
    }
}
