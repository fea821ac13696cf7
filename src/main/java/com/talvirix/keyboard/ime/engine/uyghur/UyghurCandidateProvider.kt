/*
 * Builds Uyghur input candidates and next-word suggestions from an in-memory word dictionary and
 * association table. getCandidates fills up to limit slots with prefix matches, tops them up with
 * spelling-variant matches from UyghurFuzzyConfig, and moves a previously selected text to the
 * front. onCandidateSelected records that choice in promoteToFirst, which later getCandidates
 * calls read for the same trimmed input.
 */
package com.talvirix.keyboard.ime.engine.uyghur

import com.talvirix.keyboard.ime.engine.CandidateItem
import com.talvirix.keyboard.ime.engine.CandidateProvider
import com.talvirix.keyboard.ime.engine.CandidateSource
import com.talvirix.keyboard.ime.engine.dict.InMemoryUyghurAssociation
import com.talvirix.keyboard.ime.engine.dict.InMemoryWordDict
import java.util.Collections

class UyghurCandidateProvider(
    private val dict: InMemoryWordDict,
    private val association: InMemoryUyghurAssociation,
    private var fuzzyConfig: UyghurFuzzyConfig = UyghurFuzzyConfig.DEFAULT,
) : CandidateProvider {

    /**
     * Maps a trimmed input to the text last selected for it; a later selection for the same input
     * overwrites the earlier one.
     */
    private val promoteToFirst: MutableMap<String, String> =
        Collections.synchronizedMap(mutableMapOf())

    override suspend fun getCandidates(input: String, limit: Int): List<CandidateItem> {
        val tokens = input.trim()
        // Blank input or a non-positive limit yields no candidates, not even the fallback.
        if (tokens.isBlank() || limit <= 0) return emptyList()

        val results = mutableListOf<CandidateItem>()
        val seenTexts = mutableSetOf<String>()

        // 精确前缀匹配
        val prefixMatches = dict.searchByPrefix(tokens, limit)
        for (match in prefixMatches) {
            // Keeps each word's first occurrence, so a word found by both prefix and fuzzy search
            // keeps its prefix-match frequency.
            if (seenTexts.add(match.word)) {
                results.add(
                    CandidateItem(
                        text = match.word,
                        frequency = match.frequency,
                        source = CandidateSource.DICTIONARY,
                    ),
                )
            }
        }

        // 模糊拼写匹配
        if (results.size < limit) {
            // Only the free slots are requested: with limit 5 and 3 prefix hits, at most 2 fuzzy
            // candidates are taken.
            val fuzzyMatches = getFuzzyCandidates(tokens, limit - results.size)
            for (match in fuzzyMatches) {
                if (seenTexts.add(match.text)) {
                    results.add(match)
                }
            }
        }

        // 候选学习：promoteToFirst
        val promotedText = promoteToFirst[tokens]
        if (promotedText != null) {
            val promoted = results.find { it.text == promotedText }
            // Promotion applies only when the remembered text is among this round's results.
            if (promoted != null) {
                val filtered = results.filter { it.text != promotedText }
                val reordered = listOf(promoted) + filtered
                return reordered.take(limit)
            }
        }

        // With no dictionary or fuzzy hit, the trimmed input itself is offered as a single
        // FALLBACK candidate, so the list is never empty here.
        return if (results.isEmpty()) fallbackCandidates(tokens) else results.take(limit)
    }

    override suspend fun getAssociations(committedText: String, limit: Int): List<CandidateItem> {
        if (committedText.isBlank()) return emptyList()
        val results = mutableListOf<CandidateItem>()
        val seenTexts = mutableSetOf<String>()

        val assocMatches = association.getAssociations(committedText, limit)
        for (match in assocMatches) {
            if (seenTexts.add(match.nextWord)) {
                results.add(
                    CandidateItem(
                        text = match.nextWord,
                        frequency = match.frequency,
                        source = CandidateSource.ASSOCIATION,
                    ),
                )
            }
        }

        if (results.size < limit) {
            val prefixMatches = dict.searchByPrefix(committedText, limit - results.size)
            for (match in prefixMatches) {
                // Only words strictly longer than committedText count as completions, and
                // committedText is not trimmed here.
                if (match.word != committedText && match.word.length > committedText.length && seenTexts.add(match.word)) {
                    results.add(
                        CandidateItem(
                            text = match.word,
                            frequency = match.frequency,
                            source = CandidateSource.ASSOCIATION,
                        ),
                    )
                }
            }
        }

        return results.take(limit)
    }

    override suspend fun onCandidateSelected(item: CandidateItem, context: String) {
        if (context.isNotBlank()) {
            // The key is trimmed, so it matches the trimmed input used by lookups.
            promoteToFirst[context.trim()] = item.text
        }
    }

    /**
     * Nothing is cleared, so learned promotions outlive a reset.
     */
    override fun reset() {}

    private fun fallbackCandidates(input: String): List<CandidateItem> {
        return listOf(
            CandidateItem(
                text = input,
                source = CandidateSource.FALLBACK,
            ),
        )
    }

    private fun getFuzzyCandidates(input: String, limit: Int): List<CandidateItem> {
        val variants = fuzzyConfig.generateVariants(input)
        // A single variant is the input itself, which the prefix pass already searched; the STRICT
        // config always returns here.
        if (variants.size <= 1) return emptyList()

        val results = mutableListOf<CandidateItem>()
        val seenTexts = mutableSetOf<String>()

        for (variant in variants) {
            if (variant == input) continue
            // Each variant may return up to limit words, so results can exceed limit before the
            // final take.
            val matches = dict.searchByPrefix(variant, limit)
            for (match in matches) {
                if (seenTexts.add(match.word)) {
                    // Fuzzy hits carry one less than their dictionary frequency, never below zero.
                    results.add(
                        CandidateItem(
                            text = match.word,
                            frequency = (match.frequency - 1).coerceAtLeast(0),
                            source = CandidateSource.DICTIONARY,
                        ),
                    )
                }
            }
        }

        return results.take(limit)
    }
}
