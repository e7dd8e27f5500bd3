/*
 * compressImage reads only the image bounds first and picks a power-of-two sample size that keeps
 * the decode at or above the target. It then scales to the exact fitted size, rotates by the EXIF
 * tag, and writes a quality-80 JPEG to a new temp file.
 */
package com.welletix.provider.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

/**
 * Makes a smaller JPEG copy of an image file for upload: fitted into 612x816 with its aspect kept,
 * turned upright from its EXIF orientation, written under the app's cache folder.
 */
class ImageCompression(context: Context?) {

    /**
     * A null context throws here; only the application context is kept.
     */
    private val context: Context = context!!.applicationContext

    /** Returns the copy's path, or the given path if the file cannot be decoded as an image. */
    fun compressImage(imagePath: String?): String {
        if (imagePath == null) return ""
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(imagePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return imagePath

        // The fit factor is never above 1, so small images keep their size: 4000x3000 gives
        // min(0.153, 0.272, 1) = 0.153, a 612x459 target.
        val scale = minOf(MAX_WIDTH / bounds.outWidth, MAX_HEIGHT / bounds.outHeight, 1f)
        var sampleSize = 1
        // Doubles the sample while the halved decode still covers the target: 4000x3000 reaches 4
        // (1000x750), because 8 would give a width of 500, below 612.
        while (bounds.outWidth / (sampleSize * 2) >= bounds.outWidth * scale &&
            bounds.outHeight / (sampleSize * 2) >= bounds.outHeight * scale) {
            sampleSize *= 2
        }
        var bitmap = BitmapFactory.decodeFile(imagePath, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            ?: return imagePath
        val width = maxOf(1, (bounds.outWidth * scale).toInt())
        val height = maxOf(1, (bounds.outHeight * scale).toInt())
        if (bitmap.width != width || bitmap.height != height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
        }
        // The fit is done on the stored pixels before this rotation, so a 4000x3000 photo tagged
        // 90 ends up 459 wide and 612 tall.
        val degrees = when (ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (degrees != 0f) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)
        }

        val folder = File(context.cacheDir, "compressed")
        folder.mkdirs()
        val file = File.createTempFile("IMG_", ".jpg", folder)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        return file.absolutePath
    }

    private companion object {
        const val MAX_WIDTH = 612f
        const val MAX_HEIGHT = 816f
        const val QUALITY = 80
    }
}
