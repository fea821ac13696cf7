/*
 * Reads the photo at a content URI, decodes it and puts the same ImageBitmap into both the
 * original and rotated states. The loading flag is cleared whether or not decoding succeeds.
 */
package com.talvirix.keyboard.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

// Decodes the photo; both the original and the rotated state start from the same bitmap.
internal suspend fun loadPhotoBitmaps(
    context: Context,
    photoUri: Uri,
    originalBitmap: MutableState<ImageBitmap?>,
    rotatedBitmap: MutableState<ImageBitmap?>,
    isLoading: MutableState<Boolean>,
) {
    try {
        val inputStream = context.contentResolver.openInputStream(photoUri)
        val bitmap = try {
            BitmapFactory.decodeStream(inputStream)
        } finally {
            inputStream?.close()
        }

        // A null decode leaves both states unchanged and only clears isLoading.
        if (bitmap != null) {
            originalBitmap.value = bitmap.asImageBitmap()
            rotatedBitmap.value = originalBitmap.value
        }
    } finally {
        // Runs in finally, so an exception from opening or decoding still clears loading before it
        // propagates.
        isLoading.value = false
    }
}
