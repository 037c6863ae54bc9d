/*
 * Reads the text in an image at a URI with ML Kit's on-device Latin recognizer, suspending until
 * recognition ends.
 */
package com.example.ocr

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * On-device OCR (Google ML Kit, Latin script).
 */
object PrescriptionOcr {

    suspend fun readText(context: Context, uri: Uri): String {
        val image = InputImage.fromFilePath(context, uri)
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        return try {
            // Success resumes with the full recognized text; failure rethrows the task's exception
            // to the caller.
            suspendCancellableCoroutine { cont ->
                recognizer.process(image)
                    .addOnSuccessListener { cont.resume(it.text) }
                    .addOnFailureListener { cont.resumeWithException(it) }
            }
        } finally {
            // Runs on success, failure or cancellation, so each call releases the recognizer it
            // made.
            recognizer.close()
        }
    }
}
