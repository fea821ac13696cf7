/*
 * Stands in for the settings of SmartToolFactory's Compose Image Cropper
 * (com.smarttoolfactory.cropper.settings), which Maven Central does not serve. Only the members
 * ui/components/ImageCrop.kt calls, and what ImageCropper reads from them.
 */
package com.smarttoolfactory.cropper.settings

import androidx.compose.ui.graphics.Color
import com.smarttoolfactory.cropper.model.OutlineType
import com.smarttoolfactory.cropper.model.RectCropShape

/** 裁剪框外形：种类和具体形状。 */
data class CropOutlineProperty(val outlineType: OutlineType, val cropOutline: RectCropShape)

/** 裁剪行为：外形，以及角上拖动手柄的大小（像素）。 */
data class CropProperties(val cropOutlineProperty: CropOutlineProperty, val handleSize: Float)

/** 裁剪框的画法：框外遮罩、边框和手柄的颜色，边框宽度（像素）。 */
data class CropStyle(val overlayColor: Color, val strokeColor: Color, val handleColor: Color, val strokeWidth: Float)

object CropDefaults {
    fun properties(cropOutlineProperty: CropOutlineProperty, handleSize: Float) =
        CropProperties(cropOutlineProperty, handleSize)

    fun style() = CropStyle(
        overlayColor = Color.Black.copy(alpha = 0.5f),
        strokeColor = Color.White,
        handleColor = Color.White,
        strokeWidth = 3f,
    )
}
