/*
 * Tracks one in-flight translation request by generation id. begin issues a fresh id and blocks
 * editing until finish is called with that id. invalidate advances the generation so an older id
 * no longer passes isCurrent.
 */
package com.talvirix.keyboard.ime.translation

internal class TranslationRequestSession {
    private var active: Long? = null
    private var generation = 0L

    val isEditingAllowed: Boolean
        get() = active == null

    fun begin(): Long {
        generation += 1
        active = generation
        return generation
    }

    fun finish(value: Long) {
        if (active == value) {
            active = null
        }
    }

    fun invalidate() {
        generation += 1
        active = null
    }

    fun isCurrent(value: Long): Boolean = active == value
}
