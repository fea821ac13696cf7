/*
 * Settings for cloud user-word lookup: on/off, debounce, timeout and result limit.
 */
package com.talvirix.keyboard.ime.engine

interface CandidateEngineSettings {
    val cloudUserWordEnabled: Boolean
    val cloudUserWordDebounceMs: Long
    val cloudUserWordTimeoutMs: Long
    val cloudUserWordLimit: Int
}
