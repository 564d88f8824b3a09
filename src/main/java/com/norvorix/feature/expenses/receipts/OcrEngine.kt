package com.norvorix.feature.expenses.receipts

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.suspendCancellableCoroutine

/** On-device text recognition (ML Kit, Latin script). Lines are rebuilt into reading
 *  order (top-to-bottom, left-to-right) instead of ML Kit's block/line order. */
object OcrEngine {

    /**
     * Created on first use, then shared by every call.
     */
    private val recognizer by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    /**
     * A recognition failure resumes with an empty list rather than throwing.
     */
    suspend fun lines(bitmap: Bitmap): List<String> = suspendCancellableCoroutine { cont ->
        recognizer.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { text ->
                val raw = text.textBlocks.flatMap { it.lines }
                val sorted = raw.sortedWith(compareBy(
                    { (it.boundingBox?.centerY() ?: 0) / 24 },   // coarse row band
                    { it.boundingBox?.left ?: 0 },                // then left → right
                ))
                cont.resume(mergeRows(sorted.map {
                    // A line without a bounding box gets y=0, x=0 and height 20, so it is placed
                    // with the topmost rows.
                    Row(
                        text = it.text,
                        y = it.boundingBox?.centerY() ?: 0,
                        x = it.boundingBox?.left ?: 0,
                        h = it.boundingBox?.height() ?: 20,
                    )
                }))
            }
            .addOnFailureListener { cont.resume(emptyList()) }
    }

    private data class Row(val text: String, val y: Int, val x: Int, val h: Int)

    /** Stitches everything that shares a visual row into one line, its pieces ordered
     *  left to right and separated by two spaces. A row joins the current group when its
     *  y lies within max(10, half the height) of the group's first row. */
    private fun mergeRows(rows: List<Row>): List<String> {
        val groups = ArrayList<MutableList<Row>>()
        for (r in rows.sortedBy { it.y }) {
            val current = groups.lastOrNull()
            // The distance is measured to the group's first row, not its latest, so a group never
            // drifts downward. Example: first row y=100, h=30 gives a limit of 15, so y=114 joins
            // and y=115 starts a new group.
            if (current == null || abs(current[0].y - r.y) >= max(10, current[0].h / 2)) {
                groups.add(mutableListOf(r))
            } else {
                current.add(r)
            }
        }
        return groups.map { row -> row.sortedBy { it.x }.joinToString("  ") { it.text } }
    }
}
