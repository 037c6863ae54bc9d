/*
 * Provides the two dialogs for confirming a dose by barcode. MultiVerificationScannerDialog wraps
 * BarcodeCaptureDialog and passes each scanned code on through onVerify, labelled as
 * VerificationType.BARCODE. The caller checks the code and returns a BarcodeVerificationResult,
 * which VerificationResultDialog shows. The result dialog uses one success flag for its shared
 * styling (circle, icon, button colour and label) and a when over Success and Error for the text
 * in between. Neither dialog keeps state: closing goes through onCancelScan or onDismiss.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.model.DoseEvent
import com.example.data.model.VerificationType
import com.example.data.repository.BarcodeVerificationResult
import com.example.ui.theme.MedTheme

/**
 * Confirms the ringing dose by scanning its box: the camera dialog's code goes on as a BARCODE
 * verification. Cancelling the camera closes the scanner and the alarm shows again.
 */
@Composable
fun MultiVerificationScannerDialog(
    activeAlarm: DoseEvent,
    onCancelScan: () -> Unit,
    onVerify: (VerificationType, String) -> Unit
) {
    // The title is BARCODE's emoji plus the medication name, and the subtitle adds the dosage, so
    // the user knows which box to scan. The lambda attaches the verification type, so
    // BarcodeCaptureDialog only has to return the raw code.
    BarcodeCaptureDialog(
        title = "${VerificationType.BARCODE.iconEmoji} ${activeAlarm.medicationName}",
        subtitle = "დაასკანირეთ ${activeAlarm.medicationName}-ის კოლოფის შტრიხკოდი (${activeAlarm.dosage})",
        onResult = { code: String -> onVerify(VerificationType.BARCODE, code) },
        onDismiss = onCancelScan
    )
}

/**
 * The scan's outcome. Success: taken, with the stock left and a refill warning when due. Error:
 * the wrong-box message; the alarm stays, so the user can scan again.
 */
@Composable
fun VerificationResultDialog(
    res: BarcodeVerificationResult,
    onDismiss: () -> Unit
) {
    // The palette is read once here and used as c throughout the dialog.
    val c = MedTheme.c
    // success is worked out once and reused for the circle colour, icon, tint, button colour and
    // button label, so all of them agree with the Success branch below.
    val success = res is BarcodeVerificationResult.Success

    // usePlatformDefaultWidth = false lets the Surface set its own width. Back or an outside tap
    // calls onDismiss, the same as the button.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The Surface takes 92% of the available width and then adds 16 dp of padding on each
        // side.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .padding(16.dp)
                .testTag("verification_result_dialog"),
            shape = RoundedCornerShape(24.dp),
            color = c.surface
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The 80 dp circle holds a 48 dp icon. The icon has no content description because
                // the heading below says the same thing.
                Box(
                    modifier = Modifier
                        .size(80.dp)
                        .background(if (success) c.successSoft else c.dangerSoft, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = if (success) Icons.Default.CheckCircle else Icons.Default.Error,
                        contentDescription = null,
                        tint = if (success) c.success else c.danger,
                        modifier = Modifier.size(48.dp)
                    )
                }
                Spacer(Modifier.height(16.dp))

                // Each branch smart-casts res, so it can read that result's own fields:
                // medicationName and the stock figures, or message.
                when (res) {
                    is BarcodeVerificationResult.Success -> {
                        Text(
                            "წამალი მიღებულია!",
                            color = c.successInk, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            res.medicationName,
                            color = c.textStrong, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(14.dp))
                        // remainingPills and remainingDays are shown exactly as the result gives
                        // them; no stock arithmetic happens in this dialog.
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            color = c.surfaceAlt
                        ) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                Text(
                                    "დარჩენილია: ${res.remainingPills} აბი",
                                    color = c.text, fontSize = 19.sp, fontWeight = FontWeight.Bold
                                )
                                Text(
                                    "საკმარისია ${res.remainingDays} დღით",
                                    color = c.textMuted, fontSize = 17.sp
                                )
                            }
                        }
                        // The refill warning depends only on refillAlertTriggered; no threshold is
                        // checked here.
                        if (res.refillAlertTriggered) {
                            Spacer(Modifier.height(12.dp))
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("verification_refill_warning"),
                                shape = RoundedCornerShape(16.dp),
                                color = c.warningSoft,
                                border = BorderStroke(1.dp, c.warningBorder)
                            ) {
                                Row(
                                    modifier = Modifier.padding(14.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        Icons.Default.Warning, contentDescription = null,
                                        tint = c.warning, modifier = Modifier.size(26.dp)
                                    )
                                    Spacer(Modifier.width(10.dp))
                                    Text(
                                        "წამალი მალე გათავდება — საჭიროა შევსება",
                                        color = c.warningText, fontSize = 17.sp, fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }
                    is BarcodeVerificationResult.Error -> {
                        // The error view pairs a fixed heading with res.message, which explains
                        // why the scan was rejected.
                        Text(
                            "არასწორი კოლოფი",
                            color = c.dangerText, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(10.dp))
                        Text(
                            res.message,
                            color = c.text, fontSize = 18.sp, textAlign = TextAlign.Center
                        )
                    }
                }

                Spacer(Modifier.height(22.dp))
                // The button always calls onDismiss. On an error only its colour and label change,
                // and any next scan is up to the caller.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp)
                        .testTag("verification_result_ok"),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (success) c.success else c.primary,
                        contentColor = Color.White
                    )
                ) {
                    Text(
                        if (success) "კარგი" else "თავიდან ცდა",
                        fontSize = 20.sp, fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
