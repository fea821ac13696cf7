package com.talvirix.keyboard.ime.engine.dict

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Simple in-memory word dictionary loaded from a custom binary format (WDR0).
 *
 * Binary layout (all integers little-endian):
 *  - magic: ASCII "WDR0" (4 bytes)
 *  - entryCnt: int
 *  - For each entry:
 *      - wordLen: short (little-endian)
 *      - wordBytes: UTF-8 bytes of word
 *      - frequency: int (little-endian)
 *
 * Notes:
 *  - Frequency is used for ranking (higher first).
 *  - Entries are stored in input order; byWord holds their indices sorted by word for prefix search.
 */
class InMemoryWordDict private constructor(
    private val data: List<DictEntry>,
    private val byWord: IntArray,
) {
    data class DictEntry(val word: String, val frequency: Int)

    fun searchByPrefix(prefix: String, limit: Int): List<DictEntry> {
        /**
         * An empty prefix returns nothing rather than the whole dictionary.
         */
        if (prefix.isEmpty()) return emptyList()
        val range = collectRange(prefix)
        val deduped = mutableMapOf<String, DictEntry>()
        for (i in range) {
            val entry = data[byWord[i]]
            val existing = deduped[entry.word]
            // Repeated words keep the highest frequency. On a tie the first one in byWord order
            // stays.
            if (existing == null || entry.frequency > existing.frequency) {
                deduped[entry.word] = entry
            }
        }
        /**
         * deduped keeps insertion order and the sort is stable, so equal frequencies stay in
         * byWord word order.
         */
        return deduped.values
            .sortedByDescending { it.frequency }
            .take(limit)
    }

    private fun collectRange(prefix: String): IntRange {
        val start = firstIndexGE(prefix) { idx -> data[byWord[idx]].word }
        // The range ends at the first word not below the prefix with its last char incremented.
        // For "ab" the bound is "ac": "ab" and "abz" are included and "ac" is not.
        val end = firstIndexGE(nextBound(prefix)) { idx -> data[byWord[idx]].word }
        return start until end
    }

    /** Returns the lexicographic upper bound for a prefix range. */
    private fun nextBound(prefix: String): String {
        if (prefix.isEmpty()) return "\u0000"
        val last = prefix.last()
        return prefix.dropLast(1) + (last + 1)
    }

    private fun firstIndexGE(bound: String, key: (Int) -> String): Int {
        var l = 0
        var r = byWord.size
        while (l < r) {
            // ushr halves the sum as unsigned, so a large l + r cannot go negative.
            val m = (l + r) ushr 1
            // This is a lower bound. It returns byWord.size when every word is below the bound.
            if (key(m) < bound) l = m + 1 else r = m
        }
        return l
    }

    companion object {
        private const val MAGIC = "WDR0"

        /** Loads the word dict from binary; throws if the magic does not match. */
        fun load(input: InputStream): InMemoryWordDict {
            val buf = ByteBuffer.wrap(input.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            val magic = ByteArray(4).also { buf.get(it) }
            require(String(magic, Charsets.US_ASCII) == MAGIC) {
                "Invalid InMemoryWordDict magic, expected $MAGIC"
            }
            // The sign bit is cleared. A count beyond the data stops at the hasRemaining check.
            val cnt = buf.int and Int.MAX_VALUE
            val list = ArrayList<DictEntry>(cnt)
            for (i in 0 until cnt) {
                if (!buf.hasRemaining()) break
                val word = readUtf8LenPrefixed(buf)
                val freq = buf.int
                // Empty or truncated words are skipped, so data holds only non-empty words.
                if (!word.isNullOrEmpty()) list += DictEntry(word, freq)
            }
            // The indices are sorted by natural String order, the same comparison firstIndexGE
            // uses. Binary search depends on that match.
            val indices = list.indices.sortedBy { list[it].word }.toIntArray()
            return InMemoryWordDict(list, indices)
        }

        private fun readUtf8LenPrefixed(bb: ByteBuffer): String {
            if (bb.remaining() < 2) return ""
            val len = bb.short.toInt() and 0xFFFF
            if (bb.remaining() < len) return ""
            val bytes = ByteArray(len)
            bb.get(bytes)
            return String(bytes, Charsets.UTF_8)
        }
    }
}
