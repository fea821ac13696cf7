package com.talvirix.keyboard.ime.model

/**
 * A single row of keys in the keyboard.
 *
 * @property keys The keys in this row.
 * @property weights Relative width weights for each key in the row.
 */
data class KeyRow(
    val keys: List<Key>,
    val weights: List<Float> = keys.map { 1f },
)
