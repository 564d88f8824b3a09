/*
 * Turns a camera photo file into upload JPEG bytes. It reads the bounds to choose a power-of-two
 * sample size, decodes at that size, then applies the EXIF rotation and the optional mirror. It
 * then hands SelfieCompressor.compress an encoder lambda that takes a maximum side and a quality.
 * Each intermediate bitmap is recycled once replaced, and the upright bitmap lives until the
 * compressor returns or throws.
 */
package com.norvorix.finance.device

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import com.norvorix.finance.core.SelfieCompressor
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Compresses a freshly-taken selfie into an upload-ready JPEG.
 *
 * This decodes the file bounded to ~1280px, applies the EXIF rotation, and re-encodes
 * with [SelfieCompressor]'s scale-then-quality search.
 *
 * [mirror] flips the image horizontally.
 */
object SelfieEncoder {

    fun compress(file: File, mirror: Boolean = true): ByteArray {
        // Decode bounds only, then sample down so the longest edge is ~1280px.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        // Doubles the sample while one more halving would keep the longest edge at 1280 or more. A
        // 4000px edge gives 2, because 4000/4 = 1000 ends the loop, so the decode is about 2000px.
        // If the bounds read fails, the dimensions are negative and the sample stays 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1_280) sample *= 2
        // checkNotNull throws IllegalStateException with this message when the file cannot be
        // decoded.
        val decoded = checkNotNull(BitmapFactory.decodeFile(
            file.path,
            BitmapFactory.Options().apply { inSampleSize = sample },
        )) { "The photo could not be read" }

        // Honour the EXIF orientation so the portrait shot uploads upright.
        val rotation = when (
            ExifInterface(file.path)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        ) {
            ExifInterface.ORIENTATION_ROTATE_180,
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180f
            ExifInterface.ORIENTATION_TRANSPOSE,
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_TRANSVERSE,
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        // With no rotation and no mirror, the decoded bitmap is reused. createBitmap can still
        // hand back the same instance, so decoded is recycled only when a different bitmap comes
        // back.
        val upright = if (rotation == 0f && !mirror) decoded else Bitmap.createBitmap(
            decoded,
            0,
            0,
            decoded.width,
            decoded.height,
            Matrix().apply {
                postRotate(rotation)
                // Because it is post-applied, the flip mirrors the already rotated image.
                if (mirror) postScale(-1f, 1f) // flip left/right
            },
            true,
        ).also { if (it !== decoded) decoded.recycle() }

        return try {
            SelfieCompressor.compress(
                encoder = { maxSide, quality ->
                    val scale = minOf(1f, maxSide / maxOf(upright.width, upright.height).toFloat())
                    val bitmap = if (scale < 1f) Bitmap.createScaledBitmap(
                        upright,
                        maxOf(1, (upright.width * scale).toInt()),
                        maxOf(1, (upright.height * scale).toInt()),
                        true,
                    ) else upright
                    ByteArrayOutputStream().also { out ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                    }.toByteArray().also {
                        // Only a scaled copy is freed here; upright stays alive for the
                        // compressor's next attempt, e.g. 2000x1500 at maxSide 1000 becomes
                        // 1000x750.
                        if (bitmap !== upright) bitmap.recycle()
                    }
                },
            )
        } finally {
            // Runs whether compression returns or throws.
            upright.recycle()
        }
    }
}
