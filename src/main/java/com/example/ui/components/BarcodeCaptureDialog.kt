/*
 * Shows a dialog that takes a camera preview picture and reads a barcode or QR code from it with
 * ZXing. A button tap checks the CAMERA permission: when it is granted the camera opens at once,
 * otherwise the permission request's callback opens it. The returned bitmap goes to
 * decodeBarcode(Bitmap), which copies its pixels into a luminance source for
 * decodeBarcode(LuminanceSource), and that tries several binarizer and inversion passes before a
 * last pure-barcode pass. The one message state is written by the camera callback, openCamera and
 * the permission callback, and it drives both the red error line and the button label.
 */
package com.example.ui.components

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import com.example.ui.theme.MedTheme
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer

/**
 * Takes a picture with the system camera and reads the barcode or QR code in it. A readable code
 * goes to [onResult] (the caller closes the dialog); a picture without one says so and the user
 * can take another. A cancelled camera leaves the dialog as it was.
 */
@Composable
fun BarcodeCaptureDialog(
    title: String,
    subtitle: String,
    onResult: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = MedTheme.c
    // null = nothing to report yet; otherwise the message under the subtitle.
    var message by remember { mutableStateOf<String?>(null) }

    // TakePicturePreview hands back a small Bitmap, or null when the user backs out. Null changes
    // nothing, so any earlier error stays on screen.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) {
            // Decoding runs synchronously inside the result callback, before the dialog
            // recomposes.
            val text = decodeBarcode(bitmap)
            if (text != null) {
                // The message is cleared before onResult, so a dialog the caller keeps on screen
                // shows no stale error and the first-shot label.
                message = null
                onResult(text)
            } else {
                // The dialog stays open. A non-null message shows the red line and switches the
                // button to its retake label.
                message = "კოდი ვერ ამოვიცანი. სცადეთ თავიდან."
            }
        }
    }

    // Both the button and the permission callback call this one local function, so they share the
    // launch and its error handling. The null argument is the contract's empty input, and
    // ActivityNotFoundException means no camera activity could take the request.
    fun openCamera() {
        try {
            camera.launch(null)
        } catch (e: ActivityNotFoundException) {
            message = "კამერა ვერ გაიხსნა."
        }
    }
    // The camera is asked for first, as the sign-in screen's QR scan does; a refusal says so.
    val context = LocalContext.current
    // On a refusal, only the message changes and the camera is not opened.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openCamera() else message = "კამერის გამოყენების ნებართვა არ არის მიცემული."
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = c.surface,
            modifier = Modifier.testTag("barcode_capture_dialog"),
        ) {
            Column(
                modifier = Modifier.padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier.size(56.dp).background(c.primarySoft, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.QrCodeScanner, contentDescription = null, tint = c.primaryInk, modifier = Modifier.size(32.dp))
                }
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    title, color = c.textStrong, fontSize = 19.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(subtitle, color = c.text, fontSize = 14.sp, textAlign = TextAlign.Center)
                message?.let {
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        it, color = c.danger, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.testTag("barcode_capture_error"),
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                // The permission is checked on every tap, so a grant or revoke made since the last
                // tap is honoured.
                Button(
                    onClick = {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            openCamera()
                        } else {
                            permission.launch(Manifest.permission.CAMERA)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp).testTag("barcode_capture_button"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = c.primary),
                ) {
                    Text(
                        if (message == null) "📷  გადაღება" else "📷  თავიდან გადაღება",
                        fontWeight = FontWeight.Bold,
                    )
                }
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth().testTag("barcode_capture_cancel"),
                ) {
                    Text("გაუქმება", color = c.textMuted)
                }
            }
        }
    }
}

/** Reads a barcode or QR code from [bitmap]; null when none is readable. */
internal fun decodeBarcode(bitmap: Bitmap): String? {
    val w = bitmap.width
    val h = bitmap.height
    // A zero-sized bitmap returns null before an empty pixel array is built.
    if (w <= 0 || h <= 0) return null
    // The array holds one ARGB int per pixel; for example, a 320×240 preview needs 76,800 ints.
    // RGBLuminanceSource then reduces these to grey levels.
    val pixels = IntArray(w * h)
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
    return decodeBarcode(RGBLuminanceSource(w, h, pixels))
}

/** Tries both binarizers on the picture and on its negative (light code on a dark screen). */
internal fun decodeBarcode(source: LuminanceSource): String? {
    // One reader with TRY_HARDER serves every pass, which trades speed for more attempts at
    // finding a code.
    val reader = MultiFormatReader().apply { setHints(mapOf(DecodeHintType.TRY_HARDER to true)) }
    // The order is the original image, then its negative, each tried with HybridBinarizer and then
    // GlobalHistogramBinarizer. That makes at most four attempts, and the first success is
    // returned.
    for (src in listOf(source, source.invert())) {
        for (binarizer in listOf(HybridBinarizer(src), GlobalHistogramBinarizer(src))) {
            try {
                // The return happens inside try, but finally still resets the reader before the
                // value leaves.
                return reader.decodeWithState(BinaryBitmap(binarizer)).text
            } catch (e: ReaderException) {
                // no code with this binarizer; try the next
            } finally {
                reader.reset()
            }
        }
    }
    // Some clean codes (about 1 in 150 pairing QRs as QrImage draws them) are found only as a pure barcode.
    return try {
        // This last pass runs on the original image only. The hints map given to decode replaces
        // the earlier setHints map and adds PURE_BARCODE, which expects the picture to hold just
        // the code.
        reader.decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.PURE_BARCODE to true)).text
    } catch (e: ReaderException) {
        // Null is returned only after all five attempts have thrown.
        null
    }
}
