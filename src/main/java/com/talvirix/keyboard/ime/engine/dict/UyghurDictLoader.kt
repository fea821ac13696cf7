package com.talvirix.keyboard.ime.engine.dict

import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Auto-detects the binary dict format from its magic and loads both the word dict and
 * the association model.
 *
 * Supported formats:
 *  - "WDR0" standalone: returns (wordDict, null).
 *  - "UGD0" combined: returns (wordDict, associationModel). Format:
 *      [4B magic "UGD0"][4B wdr0_size int][WDR0 bytes][UGA0 bytes]
 */
object UyghurDictLoader {
    fun load(input: InputStream): Pair<InMemoryWordDict, InMemoryUyghurAssociation?> {
        val buf = input.readBytes()
        // Eight bytes cover the magic plus the UGD0 size field.
        if (buf.size < 8) throw IllegalArgumentException("Uyghur dict too small")
        val magic = String(buf, 0, 4, Charsets.US_ASCII)
        return when (magic) {
            "UGD0" -> loadCombined(buf)
            "WDR0" -> Pair(InMemoryWordDict.load(ByteArrayInputStream(buf)), null)
            else -> throw IllegalArgumentException("Unknown Uyghur dict magic: $magic")
        }
    }

    private fun loadCombined(buf: ByteArray): Pair<InMemoryWordDict, InMemoryUyghurAssociation?> {
        // Bytes 4..7 are read as a little-endian int. For example, 10 00 00 00 gives 16.
        val wdr0Size =
            (buf[4].toInt() and 0xFF) or
                ((buf[5].toInt() and 0xFF) shl 8) or
                ((buf[6].toInt() and 0xFF) shl 16) or
                ((buf[7].toInt() and 0xFF) shl 24)
        val wdr0End = 8 + (wdr0Size and Int.MAX_VALUE)
        // The WDR0 section must fit in the buffer. Everything after it is parsed as UGA0, which
        // throws if its magic does not match.
        require(wdr0End <= buf.size) { "UGD0: invalid wdr0_size=${wdr0Size and Int.MAX_VALUE}" }
        val wordDict = InMemoryWordDict.load(ByteArrayInputStream(buf, 8, wdr0Size and Int.MAX_VALUE))
        val assocModel = InMemoryUyghurAssociation.load(ByteArrayInputStream(buf, wdr0End, buf.size - wdr0End))
        return Pair(wordDict, assocModel)
    }
}
