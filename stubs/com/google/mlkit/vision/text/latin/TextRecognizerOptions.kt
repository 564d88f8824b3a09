// Stand-in for ML Kit's Latin recognizer options (see stubs/com/google/mlkit/vision/common/InputImage.kt).
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
