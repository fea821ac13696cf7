/*
 * Pairs a url string with a path string; neither has a default, so kotlinx.serialization rejects
 * input missing either.
 */
package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

@Serializable
data class FileUploadResponse(
    val url: String,
    val path: String
)
