/*
 * Turns an optional bitmap into JPEG bytes of a 150×150 thumbnail and returns null for null input.
 */
package com.talvirix.keyboard.repository

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

// 将 Bitmap 转换为 ByteArray
internal fun Bitmap?.bmpToByteArray(needRecycle: Boolean): ByteArray? {
    val bmp = this
    if (bmp == null) return null
    
    // 压缩图片到合适的尺寸，避免缩略图过大
    val scaledBitmap = Bitmap.createScaledBitmap(bmp, 150, 150, true)

    if (needRecycle && scaledBitmap != bmp) {
        bmp.recycle()
    }

    // 尝试不同的压缩质量，确保数据大小在限制内
    var quality = 85
    var byteArray: ByteArray
    // Quality drops by 10 from 85 (85, 75, … 5) while the output exceeds 32768 bytes. The last
    // attempt is returned even if it is still too large.
    do {
        val stream = ByteArrayOutputStream()
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        byteArray = stream.toByteArray()
        quality -= 10
    } while (byteArray.size > 32768 && quality > 0) // 32KB限制

    // The scaled copy is recycled. If scaling returned the same bitmap and needRecycle is set, the
    // original is recycled here.
    if (scaledBitmap != bmp || needRecycle) {
        scaledBitmap.recycle()
    }
    return byteArray
}
