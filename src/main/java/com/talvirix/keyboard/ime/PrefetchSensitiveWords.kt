/*
 * Suspending wrapper that asks the sensitive-words service to prefetch its data.
 */
package com.talvirix.keyboard.ime

import com.talvirix.keyboard.service.SensitiveWordsService

internal suspend fun prefetchSensitiveWords(sensitiveWordsService: SensitiveWordsService) {
    sensitiveWordsService.prefetch()
}
