/*
 * Sends base64 audio to speech recognition and routes the recognized text into the translation
 * bar's selection when that bar is shown, otherwise into the focused app. A failed result or a
 * thrown request error is logged and shown as a short toast.
 */
package com.talvirix.keyboard.ime

import android.util.Log
import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException

import com.talvirix.keyboard.service.ServiceLocator

internal suspend fun KatipInputMethodService.stopRecordingAndConvert(
    language: String,
    base64String: String,
) {
    try {
        ServiceLocator.translationService.asrToText(language, base64String).fold(
            onSuccess = { text ->
                if (keyboardState.showTranslationBar) {
                    // 翻译栏：语音识别结果替换翻译选区
                    if (translationRequestSession.isEditingAllowed) {
                        // When the session disallows editing the text is not inserted, though the
                        // host is still redrawn.
                        keyboardState.replaceTranslationSelection(text)
                    }
                    Log.d("KatipIME", "Voice input → translation bar: $text")
                    renderKeyboardHost()
                } else {
                    // 正常模式：直接上屏，不经过候选区
                    val ic = currentInputConnection
                    // Without an input connection nothing is committed or recorded.
                    if (ic != null) {
                        // A cursor position of 1 places the cursor right after the inserted text.
                        ic.commitText(text, 1)
                        recordUserInputCommit("asr", "asr_commit", text = text)
                        Log.d("KatipIME", "Voice input → app: $text")
                    }
                }
            },
            onFailure = { error ->
                Log.e("KatipIME", "ASR failed", error)
                Toast.makeText(this, "语音识别失败", Toast.LENGTH_SHORT).show()
            },
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as a failure.
        throw e
    } catch (e: Exception) {
        Log.e("KatipIME", "ASR request failed", e)
        Toast.makeText(this, "请求失败", Toast.LENGTH_SHORT).show()
    }
}
