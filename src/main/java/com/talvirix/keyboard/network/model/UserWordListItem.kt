/*
 * User word entry; defaults let decoding succeed when JSON keys are missing.
 */
package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

@Serializable
data class UserWordListItem(
    val id: Int = 0,
    val word: String = "",
    val keyword: String = "",
    val isDeleted: Int = 1,
)
