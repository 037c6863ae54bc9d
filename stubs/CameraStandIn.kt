// Stand-in for the device camera in Robolectric runs: there is no camera app on the JVM, so the
// intent that BarcodeCaptureDialog launches (ActivityResultContracts.TakePicturePreview, action
// MediaStore.ACTION_IMAGE_CAPTURE) is answered here with the picture a camera would return: a
// Bitmap under the "data" extra, showing a barcode or QR code drawn by ZXing's writer (or a blank
// picture, or a cancelled camera). Test classpath only.
package com.example.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import org.robolectric.Shadows.shadowOf

object CameraStandIn {

    /**
     * Answers the pending camera intent of [activity] with a picture of [text] encoded as
     * [format]. False when the next activity started for a result is not the camera.
     */
    fun answer(activity: Activity, text: String, format: BarcodeFormat = BarcodeFormat.QR_CODE): Boolean =
        reply(activity, Activity.RESULT_OK, Intent().putExtra("data", codeBitmap(text, format)))

    /** Answers with a picture that holds no code (a plain grey frame). */
    fun answerBlank(activity: Activity): Boolean =
        reply(activity, Activity.RESULT_OK, Intent().putExtra("data", blankBitmap()))

    /** The user backed out of the camera: no picture. */
    fun cancel(activity: Activity): Boolean = reply(activity, Activity.RESULT_CANCELED, null)

    /** True while a camera intent waits for its answer. */
    fun isWaiting(activity: Activity): Boolean =
        shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action == MediaStore.ACTION_IMAGE_CAPTURE

    /** The picture a camera would take of [text] as [format]: black on white, with a quiet zone. */
    fun codeBitmap(text: String, format: BarcodeFormat = BarcodeFormat.QR_CODE): Bitmap {
        val twoD = format == BarcodeFormat.QR_CODE || format == BarcodeFormat.DATA_MATRIX ||
            format == BarcodeFormat.AZTEC || format == BarcodeFormat.PDF_417
        val (w, h) = if (twoD && format != BarcodeFormat.PDF_417) 400 to 400 else 600 to 240
        // A 2-D code's margin is per side in modules; a 1-D code's is both sides together, and an
        // EAN/UPC reader wants at least 3 modules of white on each side.
        val matrix = MultiFormatWriter().encode(text, format, w, h, mapOf(EncodeHintType.MARGIN to if (twoD) 4 else 20))
        val mw = matrix.width
        val mh = matrix.height
        val pixels = IntArray(mw * mh) { i -> if (matrix.get(i % mw, i / mw)) BLACK else WHITE }
        return Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, mw, 0, 0, mw, mh) }
    }

    private fun blankBitmap(): Bitmap {
        val w = 320
        val h = 240
        val pixels = IntArray(w * h) { GREY }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, w, 0, 0, w, h) }
    }

    private fun reply(activity: Activity, resultCode: Int, data: Intent?): Boolean {
        val shadow = shadowOf(activity)
        val pending = shadow.peekNextStartedActivityForResult() ?: return false
        if (pending.intent.action != MediaStore.ACTION_IMAGE_CAPTURE) return false
        shadow.nextStartedActivityForResult
        shadow.receiveResult(pending.intent, resultCode, data)
        return true
    }

    private const val BLACK = 0xFF000000.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()
    private const val GREY = 0xFF9E9E9E.toInt()
}
