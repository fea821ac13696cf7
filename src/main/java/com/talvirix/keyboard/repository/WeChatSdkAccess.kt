package com.talvirix.keyboard.repository

import com.tencent.mm.opensdk.openapi.IWXAPI

/** Thrown instead of creating the SDK before the user has agreed to the privacy policy. */
class WeChatPrivacyConsentRequiredException : IllegalStateException("WeChat SDK needs privacy consent")

/**
 * Creates the WeChat API once, and only after privacy consent; later calls reuse it. A failed
 * creation is not cached, so the next call tries again.
 */
class WeChatSdkAccess {
    private var api: IWXAPI? = null

    @Synchronized
    fun getOrInitialize(hasConsent: Boolean, factory: () -> IWXAPI): IWXAPI {
        if (!hasConsent) throw WeChatPrivacyConsentRequiredException()
        return api ?: factory().also { api = it }
    }
}
