package com.norvorix.finance.ui.checkin

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import com.norvorix.finance.device.SelfieEncoder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Compresses the saved shot off the main thread and writes the result, or an
 * error message, into the given state. The file is deleted afterwards and the
 * busy flag cleared.
 */
class PhotoSaveCallback(
    private val scope: CoroutineScope,
    private val file: File,
    private val photo: MutableState<ByteArray?>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        scope.launch {
            try {
                // Compression runs on the Default dispatcher so that it keeps off the calling
                // thread.
                photo.value = withContext(Dispatchers.Default) { SelfieEncoder.compress(file, mirror = false) }
            } catch (e: Exception) {
                // Falls back to a fixed message when the exception carries none.
                error.value = e.message
                    ?: "Could not process the photo."
            } finally {
                // Runs on success and on failure, so the temporary file is always removed and busy
                // is always cleared.
                file.delete()
                busy.value = false
            }
        }
    }

    override fun onError(exception: ImageCaptureException) {
        file.delete()
        busy.value = false
        error.value = "Could not take the photo. Try again."
    }
}
