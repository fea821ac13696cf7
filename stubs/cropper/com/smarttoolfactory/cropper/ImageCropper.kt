/*
 * Stands in for ImageCropper of SmartToolFactory's Compose Image Cropper
 * (com.smarttoolfactory.cropper), which Maven Central does not serve. It shows the image fitted in
 * its box with a rectangle over it: dragging inside the rectangle moves it, dragging near a corner
 * resizes it. When crop turns true it cuts that rectangle out of the bitmap and hands it on.
 */
package com.smarttoolfactory.cropper

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.smarttoolfactory.cropper.settings.CropProperties
import com.smarttoolfactory.cropper.settings.CropStyle
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun ImageCropper(
    modifier: Modifier = Modifier,
    imageBitmap: ImageBitmap,
    contentDescription: String?,
    cropStyle: CropStyle,
    cropProperties: CropProperties,
    crop: Boolean = false,
    onCropStart: () -> Unit,
    onCropSuccess: (ImageBitmap) -> Unit,
) {
    BoxWithConstraints(modifier) {
        val boxWidth = constraints.maxWidth.toFloat()
        val boxHeight = constraints.maxHeight.toFloat()
        // 图片按比例缩放到框内居中（ContentScale.Fit）
        val scale = min(boxWidth / imageBitmap.width, boxHeight / imageBitmap.height)
        val imageRect = Rect(
            Offset((boxWidth - imageBitmap.width * scale) / 2, (boxHeight - imageBitmap.height * scale) / 2),
            Size(imageBitmap.width * scale, imageBitmap.height * scale),
        )
        // 新图片（如旋转后）或新尺寸时，裁剪框回到整张图
        var cropRect by remember(imageBitmap, imageRect) { mutableStateOf(imageRect) }
        val handle = cropProperties.handleSize
        val minSide = handle * 2

        LaunchedEffect(crop) {
            if (!crop) return@LaunchedEffect
            onCropStart()
            val source = imageBitmap.asAndroidBitmap()
            val left = ((cropRect.left - imageRect.left) / scale).roundToInt().coerceIn(0, source.width - 1)
            val top = ((cropRect.top - imageRect.top) / scale).roundToInt().coerceIn(0, source.height - 1)
            val width = (cropRect.width / scale).roundToInt().coerceIn(1, source.width - left)
            val height = (cropRect.height / scale).roundToInt().coerceIn(1, source.height - top)
            onCropSuccess(android.graphics.Bitmap.createBitmap(source, left, top, width, height).asImageBitmap())
        }

        Canvas(
            Modifier
                .fillMaxSize()
                .semantics { if (contentDescription != null) this.contentDescription = contentDescription }
                .pointerInput(imageRect, handle) {
                    // 按下处靠近哪个角就拖那个角（x、y 各记一边），否则在框内就整体移动
                    var dragLeft = false
                    var dragTop = false
                    var dragRight = false
                    var dragBottom = false
                    var moving = false
                    detectDragGestures(
                        onDragStart = { start ->
                            val r = cropRect
                            val nearX = abs(start.x - r.left) <= handle || abs(start.x - r.right) <= handle
                            val nearY = abs(start.y - r.top) <= handle || abs(start.y - r.bottom) <= handle
                            val corner = nearX && nearY
                            dragLeft = corner && abs(start.x - r.left) <= abs(start.x - r.right)
                            dragRight = corner && !dragLeft
                            dragTop = corner && abs(start.y - r.top) <= abs(start.y - r.bottom)
                            dragBottom = corner && !dragTop
                            moving = !corner && r.contains(start)
                        },
                        onDrag = { change, amount ->
                            change.consume()
                            val r = cropRect
                            cropRect = if (moving) {
                                val dx = amount.x.coerceIn(imageRect.left - r.left, imageRect.right - r.right)
                                val dy = amount.y.coerceIn(imageRect.top - r.top, imageRect.bottom - r.bottom)
                                r.translate(dx, dy)
                            } else {
                                Rect(
                                    left = if (dragLeft) (r.left + amount.x).coerceIn(imageRect.left, r.right - minSide) else r.left,
                                    top = if (dragTop) (r.top + amount.y).coerceIn(imageRect.top, r.bottom - minSide) else r.top,
                                    right = if (dragRight) (r.right + amount.x).coerceIn(r.left + minSide, imageRect.right) else r.right,
                                    bottom = if (dragBottom) (r.bottom + amount.y).coerceIn(r.top + minSide, imageRect.bottom) else r.bottom,
                                )
                            }
                        },
                    )
                },
        ) {
            drawImage(
                imageBitmap,
                dstOffset = IntOffset(imageRect.left.roundToInt(), imageRect.top.roundToInt()),
                dstSize = IntSize(imageRect.width.roundToInt(), imageRect.height.roundToInt()),
            )
            val r = cropRect
            // 框外变暗
            clipRect(r.left, r.top, r.right, r.bottom, ClipOp.Difference) {
                drawRect(cropStyle.overlayColor, imageRect.topLeft, imageRect.size)
            }
            drawRect(cropStyle.strokeColor, r.topLeft, r.size, style = Stroke(cropStyle.strokeWidth))
            for (corner in listOf(r.topLeft, r.topRight, r.bottomLeft, r.bottomRight)) {
                drawCircle(cropStyle.handleColor, handle / 2, corner)
            }
        }
    }
}
