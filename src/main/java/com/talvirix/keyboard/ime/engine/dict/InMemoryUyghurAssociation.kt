package com.talvirix.keyboard.ime.engine.dict

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Uyghur next-word association model loaded from a custom binary format (UGA0).
 *
 * Binary layout (all integers little-endian):
 *  - magic: ASCII "UGA0"
 *  - entryCnt: int — number of key words
 *  - for each entry:
 *      - wordLen: short
 *      - wordBytes: UTF-8 bytes (Uyghur Unicode)
 *      - assocCnt: short
 *      - for each assoc:
 *          - nextWordLen: short
 *          - nextWordBytes: UTF-8 bytes
 *          - frequency: int
 */
class InMemoryUyghurAssociation private constructor(
    private val map: Map<String, List<AssocEntry>>,
) {
    data class AssocEntry(
        val nextWord: String,
        val frequency: Int,
    )

    fun getAssociations(word: String, limit: Int): List<AssocEntry> {
        val list = map[word] ?: return emptyList()
        /**
         * Associations come back in stored file order and are never re-sorted by frequency, so the
         * file must already be ranked. A negative limit makes take() throw.
         */
        return list.take(limit)
    }

    companion object {
        private const val MAGIC = "UGA0"

        fun load(input: InputStream): InMemoryUyghurAssociation {
            val buf = ByteBuffer.wrap(input.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            val magic = ByteArray(4).also { buf.get(it) }
            require(String(magic, Charsets.US_ASCII) == MAGIC) {
                "Invalid InMemoryUyghurAssociation magic, expected $MAGIC"
            }
            // The sign bit is cleared, so the count is 0..Int.MAX_VALUE. A count larger than the
            // data is ended by the hasRemaining check below.
            val entryCnt = buf.int and Int.MAX_VALUE
            val map = mutableMapOf<String, MutableList<AssocEntry>>()
            for (i in 0 until entryCnt) {
                if (!buf.hasRemaining()) break
                val word = readUtf8LenPrefixed(buf)
                // The count is read as unsigned 16-bit, so it ranges over 0..65535.
                val assocCnt = buf.short.toInt() and 0xFFFF
                val list = mutableListOf<AssocEntry>()
                for (j in 0 until assocCnt) {
                    if (!buf.hasRemaining()) break
                    val nw = readUtf8LenPrefixed(buf)
                    val freq = buf.int
                    list += AssocEntry(nw, freq)
                }
                // Entries whose key reads as empty, including a truncated key, are dropped. A
                // repeated key replaces the earlier list.
                if (word.isNotEmpty()) map[word] = list
            }
            return InMemoryUyghurAssociation(map)
        }

        private fun readUtf8LenPrefixed(bb: ByteBuffer): String {
            // Too little data for a length or body yields "", which callers treat as an entry to
            // skip.
            if (bb.remaining() < 2) return ""
            val len = bb.short.toInt() and 0xFFFF
            if (bb.remaining() < len) return ""
            val bytes = ByteArray(len)
            bb.get(bytes)
            return String(bytes, Charsets.UTF_8)
        }

        fun empty(): InMemoryUyghurAssociation = InMemoryUyghurAssociation(emptyMap())
    }
}
