/*
 * Shows a full-width modal for one EscalationAlert. It has a warning badge, a fixed heading, the
 * alert's messageText, and a card with the medication, dosage, time, caregiver and an optional
 * phone number, followed by dismiss and call buttons. It keeps no state: it is on screen while the
 * caller composes it. Back presses, outside taps and the dismiss button all go to onDismiss. Test
 * tags on the popup and on both buttons let UI tests find them.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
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
import com.example.data.model.EscalationAlert
import com.example.ui.theme.MedTheme

/**
 * The caregiver's popup when a dose was not confirmed within 15 minutes: the alert's message and
 * dose, a call action with the alert's phone number, and a dismiss.
 */
@Composable
fun EscalationPopUpDialog(
    escalation: EscalationAlert,
    onDismiss: () -> Unit,
    onCall: (String) -> Unit
) {
    val c = MedTheme.c

    // Turning off the platform default width lifts the system's dialog width cap, so the 0.92
    // fraction on the Surface sets the real width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Padding comes after the width fraction, so it sits inside the 92%. On a 400dp-wide
        // window, for example, the box is 368dp and its contents get 336dp.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .padding(16.dp)
                .testTag("escalation_popup"),
            shape = RoundedCornerShape(24.dp),
            color = c.surface,
            border = BorderStroke(2.dp, c.dangerBorder)
        ) {
            Column(
                modifier = Modifier.padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A 42dp icon centred in a 72dp tinted circle. It has no content description
                // because the heading below says the same thing.
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .background(c.dangerSoft, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.Warning, contentDescription = null,
                        tint = c.danger, modifier = Modifier.size(42.dp)
                    )
                }
                Spacer(Modifier.height(14.dp))
                // The heading is fixed text; only the lines below come from the alert.
                Text(
                    "⚠️ წამალი არ არის მიღებული",
                    color = c.dangerText, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    escalation.messageText,
                    color = c.text, fontSize = 17.sp, textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(14.dp))
                // The nested, softer-tinted Surface groups the dose facts apart from the free-text
                // message.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = c.dangerSofter
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        // For example, medicationName "A" with dosage "5 mg" renders as "A (5
                        // mg)".
                        Text(
                            "${escalation.medicationName} (${escalation.dosage})",
                            color = c.textStrong, fontSize = 18.sp, fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(4.dp))
                        // formattedTime is shown exactly as the model gives it; no time formatting
                        // happens here.
                        Text("🕒 ${escalation.formattedTime}", color = c.textMuted, fontSize = 15.sp)
                        Text(
                            "მზრუნველი: ${escalation.targetCaregiverName}",
                            color = c.textMuted, fontSize = 15.sp
                        )
                        // isNotBlank hides this line for empty or whitespace-only numbers.
                        if (escalation.targetPhoneNumber.isNotBlank()) {
                            Text("📞 ${escalation.targetPhoneNumber}", color = c.textMuted, fontSize = 15.sp)
                        }
                    }
                }

                Spacer(Modifier.height(20.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // After the 10dp gap, the weights 1 and 1.3 split the width: for example,
                    // about 43% for dismiss and 57% for call.
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .weight(1f)
                            .height(56.dp)
                            .testTag("escalation_dismiss"),
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Text("დახურვა", color = c.text, fontSize = 16.sp)
                    }
                    // onCall gets targetPhoneNumber unchanged, even when the number line above is
                    // hidden. Dialling is left to the caller.
                    Button(
                        onClick = { onCall(escalation.targetPhoneNumber) },
                        modifier = Modifier
                            .weight(1.3f)
                            .height(56.dp)
                            .testTag("escalation_call"),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = c.danger, contentColor = Color.White)
                    ) {
                        // The icon takes the White content colour from the button colours, and the
                        // label beside it names the action.
                        Icon(Icons.Default.Call, contentDescription = null, modifier = Modifier.size(22.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("დარეკვა", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
