/*
 * Stands in for the crop-shape model of SmartToolFactory's Compose Image Cropper
 * (com.smarttoolfactory.cropper.model), which Maven Central does not serve. Only the rectangle
 * outline the app uses.
 */
package com.smarttoolfactory.cropper.model

/** 裁剪框的外形种类；应用只用矩形。 */
enum class OutlineType { Rect }

/** 矩形裁剪框，id 和 title 只用来区分与显示。 */
data class RectCropShape(val id: Int, val title: String)
