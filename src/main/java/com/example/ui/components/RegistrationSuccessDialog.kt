/*
 * Shows a one-off dialog announcing that an account was created, with the patient's name taken
 * from PatientProfile.name. It holds no state. onDone is wired to both the dialog's dismiss
 * request and its only button, so back, an outside tap and the button all lead the same way, and
 * the caller decides when to stop showing it.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.data.model.PatientProfile
import com.example.ui.theme.MedTheme

/** Tells that the account was created for [patient]; [onDone] closes it and leads on. */
@Composable
fun RegistrationSuccessDialog(patient: PatientProfile, onDone: () -> Unit) {
    // Dismissing by back or an outside tap also calls onDone, so the caller must hide the dialog
    // in onDone or it stays on screen.
    Dialog(onDismissRequest = onDone) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = MedTheme.c.surface,
            modifier = Modifier.testTag("registration_success_dialog"),
        ) {
            Column(
                modifier = Modifier.padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "🎉 ანგარიში შეიქმნა", color = MedTheme.c.textStrong,
                    fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(10.dp))
                // The body text places patient.name inline, so the confirmation names the person
                // whose account was just created.
                Text(
                    "ანგარიში შეიქმნა: ${patient.name}. ახლა დაამატეთ პირველი წამალი, რომ შეხსენებები დაიწყოს.",
                    color = MedTheme.c.text, fontSize = 14.sp, textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(16.dp))
                // The button is full width and 52 dp tall, and it is the only way forward besides
                // dismissing the dialog.
                Button(
                    onClick = onDone,
                    modifier = Modifier.fillMaxWidth().height(52.dp).testTag("registration_success_done"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MedTheme.c.primary),
                ) { Text("გაგრძელება", fontWeight = FontWeight.Bold) }
            }
        }
    }
}
