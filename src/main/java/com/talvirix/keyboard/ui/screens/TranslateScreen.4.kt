package com.talvirix.keyboard.ui.screens

// Preview composables for the recording popup.

@androidx.compose.ui.tooling.preview.Preview(name = "Recording Popup", showBackground = true, heightDp = 600)
@androidx.compose.runtime.Composable
fun RecordingPopupPreview() {
    // KatipTheme wraps the popup so the preview uses the app's theme.
    com.talvirix.keyboard.ui.theme.KatipTheme {
        RecordingPopup(12, false)
    }
}

@androidx.compose.ui.tooling.preview.Preview(
    name = "Recording Popup — canceled", showBackground = true, heightDp = 600,
)
@androidx.compose.runtime.Composable
fun RecordingPopupCanceledPreview() {
    com.talvirix.keyboard.ui.theme.KatipTheme {
        // Second argument true gives the canceled variant named above.
        RecordingPopup(5, true)
    }
}
