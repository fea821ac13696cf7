/*
 * Holds one splash image URL as a kotlinx-serializable data class.
 */
package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

@Serializable
data class SplashImage(
    val imageUrl: String
)
