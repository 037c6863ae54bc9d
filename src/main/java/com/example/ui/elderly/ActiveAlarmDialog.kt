/*
 * Draws the full-screen alarm for one DoseEvent: the medication's details, a countdown with a
 * progress bar, and buttons to scan or fast-forward. It keeps no state. The caller lowers
 * alarmSecondsRemaining on each recomposition and decides when the dialog goes away. Its dismiss
 * request does nothing and back and outside taps are switched off, so the caller must remove the
 * dialog. The buttons only call onOpenScanner and onFastForward, with their contents supplied by
 * ActiveAlarmPieces.
 */
package com.example.ui.elderly

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.example.ui.theme.MedTheme

/**
 * The full-screen alarm for a dose. It cannot be dismissed by back or an outside tap: it closes
 * only when the right box is scanned or the 15-minute window escalates.
 */
@Composable
fun ActiveAlarmFullscreenDialog(
    activeAlarm: DoseEvent,
    alarmSecondsRemaining: Int,
    onOpenScanner: () -> Unit,
    onFastForward: () -> Unit
) {
    val c = MedTheme.c
    // A negative count, for example from a late tick, is clamped to zero, so the display shows
    // 00:00 and an empty bar rather than a minus sign.
    val seconds = alarmSecondsRemaining.coerceAtLeast(0)
    // For example, 754 seconds gives 12:34 and 900 gives 15:00. Minutes are not capped, so 6000
    // seconds shows as 100:00.
    val countdown = "%02d:%02d".format(seconds / 60, seconds % 60)
    // The bar's full length comes from the same constant as the warning text below. With a
    // 15-minute window that is 900 seconds.
    val windowSeconds = DoseEvent.ESCALATION_WINDOW_MINUTES * 60

    // The empty onDismissRequest together with both dismiss flags turned off means no user gesture
    // can close the dialog.
    Dialog(
        onDismissRequest = { },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .testTag("active_alarm_dialog"),
            color = c.bg
        ) {
            // Vertical scrolling keeps the buttons reachable when a small screen or large font
            // makes the content taller than the display.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Box(
                    modifier = Modifier
                        .size(96.dp)
                        .background(c.dangerSoft, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.NotificationsActive, contentDescription = null,
                        tint = c.danger, modifier = Modifier.size(56.dp)
                    )
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    "წამლის მიღების დროა!",
                    color = c.dangerText, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center
                )
                // scheduledTime is shown exactly as the DoseEvent stores it; it is not formatted
                // here.
                Text(
                    activeAlarm.scheduledTime,
                    color = c.textMuted, fontSize = 20.sp, fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(20.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    color = c.surface
                ) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            activeAlarm.medicationName,
                            color = c.textStrong, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            activeAlarm.dosage,
                            color = c.text, fontSize = 20.sp, textAlign = TextAlign.Center
                        )
                        // Blank instructions are skipped together with their spacer, so the card
                        // does not gain an empty gap.
                        if (activeAlarm.instructions.isNotBlank()) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                activeAlarm.instructions,
                                color = c.textMuted, fontSize = 17.sp, textAlign = TextAlign.Center
                            )
                        }
                    }
                }

                Spacer(Modifier.height(20.dp))
                Text("დარჩენილი დრო", color = c.textMuted, fontSize = 16.sp)
                Text(
                    countdown,
                    modifier = Modifier.testTag("alarm_countdown"),
                    color = c.danger, fontSize = 48.sp, fontWeight = FontWeight.Black
                )
                // Progress is the remaining share of the window. For example, 450 of 900 seconds
                // gives 0.5. coerceIn keeps a count longer than the window, such as 1200, at a
                // full bar.
                LinearProgressIndicator(
                    progress = { (seconds.toFloat() / windowSeconds).coerceIn(0f, 1f) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp),
                    color = c.danger,
                    trackColor = c.dangerSoft
                )
                Spacer(Modifier.height(8.dp))
                // The minutes in this message come from ESCALATION_WINDOW_MINUTES, so the text
                // stays in line with the bar.
                Text(
                    "თუ ${DoseEvent.ESCALATION_WINDOW_MINUTES} წუთში წამალი არ დადასტურდა, ოჯახის წევრს ეცნობება",
                    color = c.textMuted, fontSize = 15.sp, textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(24.dp))
                // The scan button is the large primary action, 68 dp tall; its inner content is
                // supplied by ActiveAlarmPieces.scanButtonContent.
                Button(
                    onClick = onOpenScanner,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(68.dp)
                        .testTag("alarm_scan_button"),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = c.primary, contentColor = Color.White),
                    content = ActiveAlarmPieces.scanButtonContent
                )
                Spacer(Modifier.height(12.dp))
                // The fast-forward action is a low-emphasis text button in the faint colour; what
                // it does is left entirely to onFastForward.
                TextButton(
                    onClick = onFastForward,
                    modifier = Modifier.testTag("alarm_fast_forward"),
                    colors = ButtonDefaults.textButtonColors(contentColor = c.textFaint),
                    content = ActiveAlarmPieces.fastForwardButtonContent
                )
            }
        }
    }
}
