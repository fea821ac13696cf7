/*
 * Declares what the provider calls on native RIME: one-off queries and predictions, a stateful
 * typing session (type, backspace, paging, select, reset), and lifecycle calls, where initialize
 * reports success and destroy releases the engine.
 */
package com.talvirix.keyboard.ime.engine.rime

// Abstraction over the native RIME engine.
interface RimeEngineBridge {
    fun initialize(): Boolean

    fun queryCandidates(
        input: String,
        startIndex: Int,
        maxCandidates: Int,
    ): List<String>

    fun typeText(
        text: String,
        maxCandidates: Int,
    ): RimeInputPanel

    fun backspace(maxCandidates: Int): RimeInputPanel

    fun getSessionCandidates(
        startIndex: Int,
        maxCandidates: Int,
    ): List<String>

    fun reset()

    fun predict(
        previousText: String,
        maxCandidates: Int,
    ): List<String>

    fun selectCandidate(
        candidateIndex: Int,
        maxCandidates: Int,
    ): RimeSelectionResult?

    fun destroy()
}
