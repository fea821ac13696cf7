/*
 * Maps a keyboard height level to a scale factor. Every level is first snapped to one of five
 * tiers from -20 to 20, and each tier adds level/100 to a base of 1.0, so tier -20 gives 0.8 and
 * tier 20 gives 1.2. Stored levels pass through migrate, which reinterprets values saved under
 * schema 1 or older.
 */
package com.talvirix.keyboard.ime.ui

import kotlin.math.abs
import kotlin.math.round

object KeyboardHeightConfig {
    const val minLevel = -20
    val minScale = 0.8f

    const val maxLevel = 20
    val maxScale = 1.2f

    // Scale step per level used by schema versions up to 1; kept for migration.
    private const val legacyStepScale = 0.08f

    val tierLevels = listOf(-20, -10, 0, 10, 20)

    // Display order runs from the largest level to the smallest.
    val displayTierLevels = tierLevels.asReversed()

    const val defaultLevel = 0

    const val schemaVersion = 3

    fun clampLevel(level: Int): Int {
        return nearestTierLevel(level)
    }

    fun levelToScale(level: Int): Float {
        return 1f + (clampLevel(level) / 100f)
    }

    fun scaleToNearestLevel(scale: Float): Int {
        return nearestTierLevel(round((scale - 1f) * 100f).toInt())
    }

    fun tierIndex(level: Int): Int {
        val result = tierLevels.indexOf(clampLevel(level))
        if (result < 0) {
            return tierLevels.size / 2
        }

        return result
    }

    fun levelForTierIndex(index: Int): Int {
        val safeIndex = index.coerceIn(0, tierLevels.lastIndex)

        return tierLevels[safeIndex]
    }

    fun migrate(level: Int, fromSchemaVersion: Int): Int {
        if (fromSchemaVersion <= 1) {
            // Older levels were steps of 0.08, so level 3 becomes scale 1.24, then 24, then tier
            // 20.
            return scaleToNearestLevel(1f + (level * legacyStepScale))
        }

        return clampLevel(level)
    }

    private fun nearestTierLevel(level: Int): Int {
        // On a tie the earlier tier in the list wins, so 5 snaps to 0 and -5 snaps to -10.
        return tierLevels.minByOrNull { tierLevel -> abs(tierLevel - level) } ?: 0
    }
}
