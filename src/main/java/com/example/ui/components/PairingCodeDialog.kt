/*
 * Shows a dialog for linking devices with a pairing code. When a patient profile is given, it
 * shows that patient's own code to copy to another phone; in all cases it offers a text field for
 * typing someone else's code. The typed code lives only in local Compose state. A press on the
 * confirm button hands the code to onPairCodeEntered and then calls onDismiss, while the close
 * icon and cancel button call onDismiss alone.
 */
package com.example.ui.components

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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import com.example.data.model.PatientProfile
import com.example.ui.theme.MedTheme

/**
 * A null currentPatient hides the own-code card and its prompt, so only the input field and
 * buttons appear. The caller owns visibility and must stop composing the dialog in onDismiss,
 * because nothing here hides it.
 */
@Composable
fun PairingCodeDialog(
    currentPatient: PatientProfile?,
    onDismiss: () -> Unit,
    onPairCodeEntered: (String) -> Unit
) {
    val c = MedTheme.c
    // The code is held in remember, so it lasts across recompositions but starts empty again each
    // time the dialog re-enters composition.
    var inputCode by remember { mutableStateOf("") }

    // With usePlatformDefaultWidth turned off, the platform's default dialog width no longer
    // applies, so the 0.92 width fraction below can take effect.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The padding follows fillMaxWidth and comes before Surface draws its shape, so it insets
        // the drawn card. On a 400dp window the slot is 368dp and the visible card is 336dp. The
        // test tags here and below are the hooks that UI tests look up.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .padding(16.dp)
                .testTag("pairing_code_dialog"),
            shape = RoundedCornerShape(24.dp),
            color = c.surface
        ) {
            Column(
                modifier = Modifier.padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Header
                Row(
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Weight 1 gives the icon and titles all the width the close button leaves, so
                    // long titles wrap instead of pushing the button off the row.
                    Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .background(c.primarySoft, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // The icon is decorative, so its contentDescription is null and screen
                            // readers skip it.
                            Icon(Icons.Default.Sync, contentDescription = null, tint = c.primaryInk, modifier = Modifier.size(24.dp))
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        Column {
                            Text("ოჯახური დაკავშირება", color = c.textStrong, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            Text("მოწყობილობების სინქრონიზაცია", color = c.textMuted, fontSize = 12.sp)
                        }
                    }
                    // This does the same as the cancel button: it dismisses without sending any
                    // code.
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = "Close", tint = c.textMuted)
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))

                // The own-code card and the "or enter another code" prompt appear only when a
                // patient is present.
                if (currentPatient != null) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = c.surfaceAlt
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "${currentPatient.name}-ის უნიკალური კოდი:",
                                color = c.text,
                                fontSize = 13.sp
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            // The stored pairing code is shown as stored, in large spaced letters,
                            // with no formatting or checks.
                            Text(
                                text = currentPatient.pairingCode,
                                color = c.primaryInk,
                                fontSize = 28.sp,
                                fontWeight = FontWeight.Black,
                                letterSpacing = 2.sp
                            )
                            Text(
                                text = "შეიყვანეთ ეს კოდი ადამიანის ტელეფონზე დასაკავშირებლად",
                                modifier = Modifier.padding(top = 4.dp),
                                color = c.textMuted,
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("ან შეიყვანეთ სხვა კოდი:", fontSize = 12.sp, color = c.textMuted, modifier = Modifier.fillMaxWidth())
                    Spacer(modifier = Modifier.height(6.dp))
                }

                OutlinedTextField(
                    value = inputCode,
                    onValueChange = { inputCode = it.uppercase() },
                    label = { Text("მოწყობილობის კოდი (მაგ.: XYZ-123)") },
                    placeholder = { Text("XYZ-123") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("pairing_code_input"),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )

                Spacer(modifier = Modifier.height(18.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Cancel only dismisses, and the typed code is thrown away with the dialog's
                    // state.
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Text("გაუქმება", color = c.text)
                    }
                    // The confirm button is never disabled. A blank or whitespace-only code makes
                    // the click do nothing and the dialog stays open. A code such as " AB" still
                    // passes with its leading space.
                    Button(
                        onClick = {
                            if (inputCode.isNotBlank()) {
                                // The callback runs before onDismiss, so the caller receives the
                                // code while the dialog is still composed.
                                onPairCodeEntered(inputCode)
                                onDismiss()
                            }
                        },
                        modifier = Modifier
                            .weight(1.3f)
                            .testTag("confirm_pair_code_btn"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = c.primary)
                    ) {
                        // The white label is fixed rather than taken from the theme, so it relies
                        // on c.primary being dark enough to read against.
                        Text("დაკავშირება 🔗", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
