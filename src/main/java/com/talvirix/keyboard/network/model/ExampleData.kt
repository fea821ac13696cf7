/*
 * Holds an integer id, a name and a description; kotlinx.serialization builds its serializer from
 * these three fields.
 */
package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

@Serializable
data class ExampleData(
    val id: Int,
    val name: String,
    val description: String
)
