// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition), whose recognizer is native
// Android code that cannot run on the JVM. Only the members OcrEngine calls are here; the recognizer
// finds no text in any image, so OCR yields no lines and the user types the receipt's details.

package com.google.mlkit.vision.common

import android.graphics.Bitmap

/** An image handed to a recognizer. */
class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
    }
}
