/*
 * Models the overlay popup as loading a source text, showing its translation with a record id, or
 * showing an error message.
 */
package com.talvirix.keyboard.overlay

sealed class OverlayPopupState {
    data class Loading(val sourceText: String) : OverlayPopupState()
    data class Result(val sourceText: String, val translatedText: String, val recordId: Int) : OverlayPopupState()
    data class Error(val message: String) : OverlayPopupState()
}
