package com.talvirix.keyboard.ime.engine

import com.talvirix.keyboard.ime.engine.calculator.CalculatorCandidateHelper
import com.talvirix.keyboard.ime.engine.dict.UyghurDictLoader
import com.talvirix.keyboard.ime.engine.uyghur.UyghurCandidateProvider
import com.talvirix.keyboard.ime.engine.uyghur.resolveUyghurVowelOutput
import com.talvirix.keyboard.ime.engine.uyghur.uyghurPairedDeleteCount
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class UyghurAndCalculatorTest {

    @Test
    fun calculatorOffersTheResultAndTheExpressionForATrailingExpressionOnly() {
        val candidates = CalculatorCandidateHelper.detect("总价 12+3*2")
        assertEquals(listOf("18", "12+3×2=18"), candidates.map { it.text })
        assertTrue(candidates.all { it.source == CandidateSource.CALCULATOR })

        assertEquals(emptyList<CandidateItem>(), CalculatorCandidateHelper.detect("3+"))
        assertEquals(emptyList<CandidateItem>(), CalculatorCandidateHelper.detect("42"))
        assertEquals(emptyList<CandidateItem>(), CalculatorCandidateHelper.detect("1/0"))
        // A negated group binds before the division: 8 ÷ (−2).
        assertEquals("-4", CalculatorCandidateHelper.detect("8÷-(2)").first().text)
    }

    @Test
    fun hamzaIsAddedToAWordInitialVowelAndDeletedWithIt() {
        val alef = "\u0627"
        assertEquals("\u0626$alef", resolveUyghurVowelOutput(alef, null))
        assertEquals("\u0626$alef", resolveUyghurVowelOutput(alef, ' '))
        assertEquals(alef, resolveUyghurVowelOutput(alef, '\u0628'))
        assertEquals("\u0628", resolveUyghurVowelOutput("\u0628", null))

        assertEquals(2, uyghurPairedDeleteCount("x\u0626$alef"))
        assertEquals(1, uyghurPairedDeleteCount("\u0628$alef"))
        assertEquals(0, uyghurPairedDeleteCount(""))
    }

    @Test
    fun candidatesAndAssociationsComeFromACombinedDictionary() = runBlocking {
        val salam = "\u0633\u0627\u0644\u0627\u0645"
        val salamet = "\u0633\u0627\u0644\u0627\u0645\u06d5\u062a"
        val sa = "\u0633\u0627"
        val yaxshi = "\u064a\u0627\u062e\u0634\u0649"
        val (dict, association) = UyghurDictLoader.load(ByteArrayInputStream(ugd0(
            words = listOf(salam to 50, salamet to 90, yaxshi to 10),
            associations = mapOf(salam to listOf(yaxshi to 7)),
        )))
        assertNotNull(association)
        val provider = UyghurCandidateProvider(dict, association!!)

        assertEquals(listOf(salamet, salam), provider.getCandidates(sa, 5).map { it.text })
        provider.onCandidateSelected(CandidateItem(salam), sa)
        assertEquals(salam, provider.getCandidates(sa, 5).first().text)
        assertEquals(listOf(yaxshi, salamet), provider.getAssociations(salam, 5).map { it.text })
    }

    private fun ugd0(words: List<Pair<String, Int>>, associations: Map<String, List<Pair<String, Int>>>): ByteArray {
        val wdr = ByteArrayOutputStream().apply {
            write("WDR0".toByteArray())
            write(le(words.size))
            words.forEach { (w, f) -> write(str(w)); write(le(f)) }
        }.toByteArray()
        val uga = ByteArrayOutputStream().apply {
            write("UGA0".toByteArray())
            write(le(associations.size))
            associations.forEach { (w, next) ->
                write(str(w)); write(short(next.size))
                next.forEach { (n, f) -> write(str(n)); write(le(f)) }
            }
        }.toByteArray()
        return "UGD0".toByteArray() + le(wdr.size) + wdr + uga
    }

    private fun le(v: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()
    private fun short(v: Int) = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(v.toShort()).array()
    private fun str(s: String) = s.toByteArray().let { short(it.size) + it }
}
