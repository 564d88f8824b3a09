// Stand-in for ML Kit text recognition (see stubs/com/google/mlkit/vision/common/InputImage.kt):
// the recognizer answers every image with a Text that holds no blocks.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/** Recognised text: blocks of lines. */
class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}

class TextRecognizer internal constructor() {
    fun process(image: InputImage): Task<Text> = Tasks.forResult(Text(emptyList()))
}

object TextRecognition {
    @JvmStatic fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
