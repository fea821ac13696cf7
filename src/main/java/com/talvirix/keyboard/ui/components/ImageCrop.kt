/*
 * Shows a bitmap in a full-size dark grey box using the cropper library's ImageCropper with a
 * rectangular outline, or a white error text when the bitmap is null. The crop flag is passed
 * straight through, and each cropped result the library reports is handed unchanged to
 * onCropSuccess.
 */
package com.talvirix.keyboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.smarttoolfactory.cropper.ImageCropper
import com.smarttoolfactory.cropper.model.OutlineType
import com.smarttoolfactory.cropper.model.RectCropShape
import com.smarttoolfactory.cropper.settings.CropDefaults
import com.smarttoolfactory.cropper.settings.CropOutlineProperty

@Composable
fun ImageCrop(
    bitmap: ImageBitmap?,
    onCropSuccess: (ImageBitmap) -> Unit,
    modifier: Modifier = Modifier,
    crop: Boolean = false,
) {
    // The handle size is 20dp converted to pixels with the current density, for example 60px at
    // density 3.
    val handleSize = with(LocalDensity.current) {
        20.dp.toPx()
    }
    // These properties are remembered once with no keys, so a later density change does not update
    // the handle size captured here.
    val imageCropperProperties = remember {
        CropDefaults.properties(
            cropOutlineProperty = CropOutlineProperty(OutlineType.Rect, RectCropShape(0, "Rect")),
            handleSize = handleSize,
        )
    }
    // The style is not remembered, so it is rebuilt from library defaults on every recomposition.
    val imageCropperStyle = CropDefaults.style()
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.DarkGray),
        contentAlignment = Alignment.Center
    ) {
        bitmap?.let {
            // onCropStart does nothing, so the caller is only told about finished crops.
            ImageCropper(
                modifier = Modifier.fillMaxSize(),
                imageBitmap = it,
                contentDescription = "可裁剪的图片",
                cropStyle = imageCropperStyle,
                cropProperties = imageCropperProperties,
                crop = crop,
                onCropStart = { },
                onCropSuccess = { result ->
                    onCropSuccess(result)
                } // 当裁剪成功时，通过回调将裁剪后的结果返回
            )
        } ?: run {
            // 如果 bitmap 为 null，显示错误信息
            Text("无法加载图片", color = Color.White) // 当 bitmap 为 null 时展示
        }
    }
}
