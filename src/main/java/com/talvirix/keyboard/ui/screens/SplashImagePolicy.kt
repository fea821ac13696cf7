/*
 * Picks which remote splash URL to use and decides when to show it.
 */
package com.talvirix.keyboard.ui.screens

import com.talvirix.keyboard.network.model.SplashImage

internal object SplashImagePolicy {
    fun remoteUrlOrNull(image: SplashImage?): String? = image
        ?.imageUrl
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

    fun shouldRevealRemoteImage(requestedUrl: String?, loadedUrl: String?): Boolean {
        // A null request, or a loaded URL that differs from the request, keeps the image hidden.
        return requestedUrl != null && requestedUrl == loadedUrl
    }
}
