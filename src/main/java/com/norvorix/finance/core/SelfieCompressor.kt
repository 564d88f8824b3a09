package com.norvorix.finance.core

import java.util.Base64
import kotlin.ranges.coerceAtLeast

object SelfieCompressor {

    fun interface JpegEncoder {
        /** Encode to JPEG at the given longest-edge cap and quality (0-100). */
        fun encode(maxSide: Int, quality: Int): ByteArray
    }

    /** Quality ladder within a dimension pass. */
    private val QUALITIES = intArrayOf(80, 65, 50)
    const val SELFIE_TARGET_BYTES = 150 * 1024
    const val MAX_SELFIE_BYTES = 200 * 1024

    /**
     * Compress until within [targetBytes]: drop quality first, then scale the
     * dimension down and re-encode; 8 dimension passes. Returns the first encode
     * that fits, or throws [TooLargeException] when none does.
     */
    @Throws(TooLargeException::class)
    fun compress(encoder: JpegEncoder, targetBytes: Int = SELFIE_TARGET_BYTES): ByteArray {
        // Sides tried: 640, 480, 360, 270, 202, 151, 113, 84; at most 24 encodes.
        var side = 640
        repeat(8) {
            for (q in QUALITIES) {
                val bytes = encoder.encode(side, q)
                // The first fit is returned, so the largest side and highest quality that fit win.
                if (bytes.size <= targetBytes) return bytes
            }
            // Truncating keeps the side an integer, and the floor of 1 keeps it positive.
            side = (side * 0.75).toInt().coerceAtLeast(1)
        }
        throw TooLargeException()
    }

    fun toDataUrl(jpeg: ByteArray): String =
        "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg)

    class TooLargeException : Exception("The photo is too large even after compression")
}
