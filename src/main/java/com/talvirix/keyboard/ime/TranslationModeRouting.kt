/*
 * Stateless translation-mode decisions, each mapping keyboard type, mode or flags to a Boolean or
 * a loading transition.
 */
package com.talvirix.keyboard.ime

import com.talvirix.keyboard.ime.model.KeyboardMode
import com.talvirix.keyboard.ime.model.KeyboardType

fun shouldRouteToUyghurCandidateTranslation(
    keyboardType: KeyboardType,
    keyboardMode: KeyboardMode,
    matchingEnabled: Boolean,
): Boolean {
    return keyboardType == KeyboardType.UYGHUR &&
        matchingEnabled &&
        keyboardMode in setOf(
            KeyboardMode.LETTERS,
            KeyboardMode.LETTERS_SHIFT,
            KeyboardMode.LETTERS_CAPS,
        )
}

fun shouldKeepTranslationBarAfterLanguageSwitch(targetLanguage: KeyboardType): Boolean {
    return targetLanguage != KeyboardType.ENGLISH
}

fun finishTranslationLoading(wasLoading: Boolean): TranslationLoadingTransition {
    return TranslationLoadingTransition(
        isLoading = false,
        shouldRenderKeyboardHost = wasLoading,
    )
}

fun shouldAcceptCandidateSelection(
    isTranslationMode: Boolean,
    isTranslationEditingAllowed: Boolean,
): Boolean {
    // Outside translation mode, selections always pass.
    return !isTranslationMode || isTranslationEditingAllowed
}
