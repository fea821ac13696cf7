/*
 * Holds a quick action's icon as either a drawable resource id or a Compose ImageVector.
 */
package com.talvirix.keyboard.overlay

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.vector.ImageVector

internal sealed class QuickActionIcon {
    data class Drawable(@DrawableRes val resId: Int) : QuickActionIcon()
    data class Vector(val imageVector: ImageVector) : QuickActionIcon()
}
