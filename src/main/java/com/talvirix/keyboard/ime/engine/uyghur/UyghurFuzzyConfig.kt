/*
 * Generates spelling variants of a Uyghur word for fuzzy lookup. hamzaOmission, yiConfusion and
 * haConfusion each enable one rule, and the word itself is always included.
 */
package com.talvirix.keyboard.ime.engine.uyghur

data class UyghurFuzzyConfig(
    val hamzaOmission: Boolean = true,
    val yiConfusion: Boolean = true,
    val haConfusion: Boolean = true,
    val eConfusion: Boolean = true,
    val adjacentKeyTolerance: Boolean = false,
) {
    fun generateVariants(word: String): Set<String> {
        val variants = mutableSetOf<String>()
        variants.add(word)

        if (hamzaOmission) {
            val withoutHamza = word.replace(UYGHUR_HAMZA.toString(), "")
            // Strips every hamza; an all-hamza word would become empty and is not added.
            if (withoutHamza.isNotEmpty() && withoutHamza != word) {
                variants.add(withoutHamza)
            }
            // Under DEFAULT, any word not starting with hamza gains one in front, so it yields at
            // least two variants.
            if (!word.startsWith(UYGHUR_HAMZA)) {
                variants.add(UYGHUR_HAMZA + word)
            }
        }

        if (yiConfusion) {
            applyCharSwap(word, '\u0649', '\u064a', variants)
        }

        if (haConfusion) {
            applyCharSwap(word, '\u06be', '\u0647', variants)
        }

        return variants
    }

    fun isFuzzyMatch(input: String, candidate: String): Boolean {
        if (input == candidate) return true

        // Inputs that differ only in hamzas match. Otherwise the candidate must equal or start
        // with some variant, including the input itself.
        if (hamzaOmission && input.replace(UYGHUR_HAMZA.toString(), "") == candidate.replace(UYGHUR_HAMZA.toString(), "")) {
            return true
        }

        val variants = generateVariants(input)
        return variants.any { it == candidate || candidate.startsWith(it) }
    }

    /**
     * Each direction replaces every occurrence, so a word holding both characters gets two fully
     * converted variants, not mixed ones.
     */
    private fun applyCharSwap(word: String, charA: Char, charB: Char, results: MutableSet<String>) {
        if (word.contains(charA)) {
            results.add(word.replace(charA, charB))
        }
        if (word.contains(charB)) {
            results.add(word.replace(charB, charA))
        }
    }

    companion object {
        val DEFAULT = UyghurFuzzyConfig()

        val STRICT = UyghurFuzzyConfig(
            hamzaOmission = false,
            yiConfusion = false,
            haConfusion = false,
            eConfusion = false,
            adjacentKeyTolerance = false,
        )
    }
}
