// Stand-in for ML Kit's on-device text recognizer in Robolectric runs: its model is native Android code (the AAR
// ships only jni/ libraries for phones), so TextRecognition.getClient cannot work on the JVM. This Robolectric
// shadow of TextRecognition.getClient (robolectric.properties: `shadows=`, `instrumentedPackages=`) returns a
// TextRecognizer whose process(InputImage) hands the real work to Debian's tesseract (tesseract-ocr with
// tesseract-ocr-eng: Latin script, as ML Kit's DEFAULT_OPTIONS): the image's bitmap goes to a temporary PNG,
// `tesseract <png> stdout` reads it, and the Task completes with Text(recognizedText, no blocks); any failure
// completes the Task with the exception. Test classpath only.
package com.example.stubs

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import java.io.File
import java.io.IOException
import java.lang.reflect.Proxy
import java.util.concurrent.Executors
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(TextRecognition::class)
class TextRecognitionStandIn {
    companion object {
        private val worker = Executors.newSingleThreadExecutor()

        /** A recognizer with the two members the app calls: process(InputImage) and close(). */
        @JvmStatic @Implementation
        fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer =
            Proxy.newProxyInstance(TextRecognizer::class.java.classLoader, arrayOf(TextRecognizer::class.java)) { _, method, args ->
                when (method.name) {
                    "process" -> process(args[0] as InputImage)
                    "close" -> null
                    else -> throw UnsupportedOperationException("TextRecognizer.${method.name} is not stood in for")
                }
            } as TextRecognizer

        private fun process(image: InputImage): Task<Text> = Tasks.call(worker) {
            val bitmap = image.bitmapInternal ?: throw IOException("only bitmap images are read here")
            val png = File.createTempFile("ocr", ".png")
            try {
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                val tesseract = ProcessBuilder("tesseract", png.path, "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start()
                val text = tesseract.inputStream.bufferedReader().readText()
                if (tesseract.waitFor() != 0) throw IOException("tesseract exited with ${tesseract.exitValue()}")
                Text(text.trim(), emptyList<Text.TextBlock>())
            } finally {
                png.delete()
            }
        }
    }
}

/**
 * Robolectric's own MediaStore shadow answers getBitmap with an empty 100x100 bitmap; InputImage.fromFilePath reads
 * the picture through it, so this one decodes the picture behind the uri, as the platform does.
 */
@Implements(MediaStore.Images.Media::class)
class MediaStoreBitmapStandIn {
    companion object {
        @JvmStatic @Implementation
        fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap? =
            resolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
    }
}
