/*
 * Three dialogs for end-to-end encryption key handling: one shows a newly made recovery key, one
 * asks for that key on a phone that needs it, and one shows a pairing code for another person's
 * phone. Each keeps only small UI state in `remember` and reports results through its callbacks,
 * so the caller decides when a dialog appears and disappears. The first two ignore back presses
 * and outside taps, so they can only be left through their buttons. The key entry dialog can open
 * `BarcodeCaptureDialog` on top of itself and turn a scanned setup payload into recovery text
 * through `E2e`. The pairing dialog picks one of three bodies from the nullability and emptiness
 * of its payload.
 */
package com.example.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.crypto.E2e
import com.example.ui.theme.MedTheme

/** Shows the recovery key; continuing stays disabled until the user confirms it's saved. */
@Composable
fun RecoveryKeyDialog(recoveryKey: String, onSaved: () -> Unit) {
    // The context is captured during composition because the copy button's click handler needs it
    // for the clipboard service and the toast, and it cannot read `LocalContext` there.
    val ctx = LocalContext.current
    // This flag gates the continue button. Since it lives in `remember`, it starts unchecked again
    // whenever the dialog leaves composition and comes back.
    var checked by remember { mutableStateOf(false) }

    // The empty dismiss handler and both dismiss flags turned off mean that only `onSaved` can
    // signal completion. The dialog stays up until the caller stops composing it.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    ) {
        Surface(shape = RoundedCornerShape(24.dp), color = MedTheme.c.surface) {
            // Vertical scrolling keeps the key and the confirm button reachable on short screens
            // or with large font scaling.
            Column(
                modifier = Modifier.padding(22.dp).verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "🔐 თქვენი აღდგენის გასაღები", color = MedTheme.c.textStrong,
                    fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    "თქვენი მონაცემები დაშიფრულია. გასაღები მხოლოდ თქვენს ტელეფონშია, სერვერზე და ჩვენთან არ ინახება. " +
                        "ტელეფონის დაკარგვის ან შეცვლის შემთხვევაში მონაცემების აღდგენა მხოლოდ ამ გასაღებით იქნება " +
                        "შესაძლებელი.",
                    color = MedTheme.c.text, fontSize = 14.sp, textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(14.dp))
                Surface(
                    shape = RoundedCornerShape(14.dp), color = MedTheme.c.surfaceAlt,
                ) {
                    // The key is shown exactly as passed in, with extra letter spacing so
                    // characters are easier to read and copy by hand.
                    Text(
                        recoveryKey,
                        color = MedTheme.c.primaryInk, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp, textAlign = TextAlign.Center, lineHeight = 26.sp,
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))
                // Copying puts the key on the system clipboard as plain text labelled "recovery",
                // then shows a long toast confirming the copy. The checkbox is not ticked by this.
                OutlinedButton(
                    onClick = {
                        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("recovery", recoveryKey))
                        Toast.makeText(
                            ctx, "დაკოპირდა. ჩასვით პაროლების მენეჯერში ან ჩაიწერეთ ქაღალდზე", Toast.LENGTH_LONG,
                        ).show()
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                ) { Text("📋 დაკოპირება") }
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    "შეინახეთ პაროლების მენეჯერში ან ქაღალდზე, ტელეფონისგან განცალკევებით. არავის გაუზიაროთ.",
                    color = MedTheme.c.textMuted, fontSize = 13.sp, textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Ticking and unticking toggles `checked` freely. Unticking disables the
                    // continue button again.
                    Checkbox(checked = checked, onCheckedChange = { checked = it })
                    Text("გასაღები უსაფრთხო ადგილას შევინახე", color = MedTheme.c.text, fontSize = 14.sp)
                }
                Spacer(modifier = Modifier.height(8.dp))
                // The button stays disabled until the checkbox is ticked. `onSaved` is passed
                // straight through, so it fires once per click and receives no key.
                Button(
                    onClick = onSaved,
                    enabled = checked,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MedTheme.c.primary),
                ) { Text("გასაგებია, გავაგრძელოთ", fontWeight = FontWeight.Bold) }
            }
        }
    }
}

/** Asks for the recovery key, typed in or taken from a scanned setup QR. */
@Composable
fun EnterRecoveryKeyDialog(
    onSubmit: (String) -> Unit,
    onLogout: () -> Unit,
) {
    // Holds the typed key. It is stored already uppercased by the field's change handler below.
    var text by remember { mutableStateOf("") }
    // A scanned setup QR carries the key itself; it is submitted as recovery text.
    var scan by remember { mutableStateOf(false) }
    // The scanner is composed alongside this dialog only while `scan` is true. Its result handler
    // clears `scan` first, so the scanner closes whether or not the payload parses. A parse that
    // yields null, or a null key, submits nothing and leaves the user in this dialog. A scanned
    // key goes through `E2e.recoveryText` straight to `onSubmit`, so it skips the uppercase step
    // and the length check that typed text gets.
    if (scan) {
        BarcodeCaptureDialog(
            title = "დაასკანირეთ QR კოდი",
            subtitle = "მიუთითეთ კამერა საიტზე ნაჩვენებ QR კოდისკენ",
            onResult = { raw ->
                scan = false
                E2e.parseSetup(raw)?.key?.let { onSubmit(E2e.recoveryText(it)) }
            },
            onDismiss = { scan = false },
        )
    }
    // Dismissal is blocked the same way as in the recovery key dialog. Leaving is only possible
    // through unlock or `onLogout`.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    ) {
        Surface(shape = RoundedCornerShape(24.dp), color = MedTheme.c.surface) {
            Column(
                modifier = Modifier.padding(22.dp).verticalScroll(rememberScrollState()),
            ) {
                Text("🔑 შეიყვანეთ აღდგენის გასაღები", color = MedTheme.c.textStrong, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    "ამ ტელეფონზე თქვენი დაშიფრული მონაცემების გასახსნელად საჭიროა გასაღები, " +
                        "რომელიც პირველად რეგისტრაციისას შეინახეთ.",
                    color = MedTheme.c.text, fontSize = 14.sp,
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Opening the scanner only flips local state. The dialog below stays composed, so
                // any text already typed is kept after the scanner closes.
                OutlinedButton(
                    onClick = { scan = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("📷  დაასკანირეთ QR კოდი") }
                Spacer(modifier = Modifier.height(10.dp))
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.uppercase() },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("გასაღები") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    minLines = 3,
                )
                Spacer(modifier = Modifier.height(12.dp))
                // `onSubmit` receives the text as stored, with no trimming and no removal of
                // spaces or line breaks.
                Button(
                    onClick = { onSubmit(text) },
                    enabled = text.length >= 20,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MedTheme.c.primary),
                ) { Text("განბლოკვა", fontWeight = FontWeight.Bold) }
                // `onLogout` offers a way out for someone who does not have the key, since this
                // dialog cannot be dismissed otherwise.
                TextButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
                    Text("სხვა ანგარიშით შესვლა", color = MedTheme.c.textMuted)
                }
            }
        }
    }
}

/**
 * Shows a pairing QR code for [personName]'s phone.
 *
 * [payload] null = still loading (spinner); empty = creating the code failed (retry button).
 */
@Composable
fun PairingQrDialog(
    personName: String,
    payload: String?,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Unlike the two key dialogs, this one can be closed by back press or an outside tap, and both
    // routes call `onDismiss`.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp), color = MedTheme.c.surface) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.padding(22.dp),
            ) {
                Text("📱 $personName-ის ტელეფონის დაკავშირება",
                    color = MedTheme.c.textStrong, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Spacer(modifier = Modifier.height(14.dp))
                // Branch order matters here. The null check comes first, which smart-casts
                // `payload` to non-null so `isEmpty()` and the later uses compile. An empty string
                // means failure, and any other string is treated as ready.
                when {
                    payload == null -> {
                        // The spinner shows while the caller has not yet produced a payload.
                        // Nothing here triggers loading; that is up to the caller.
                        CircularProgressIndicator(modifier = Modifier.size(32.dp), strokeWidth = 3.dp)
                        Spacer(modifier = Modifier.height(10.dp))
                        Text("QR კოდი მზადდება…", color = MedTheme.c.textMuted, fontSize = 14.sp)
                    }
                    payload.isEmpty() -> {
                        Text("QR კოდის შექმნა ვერ მოხერხდა. შეამოწმეთ ინტერნეტი და სცადეთ თავიდან.",
                            color = MedTheme.c.text, fontSize = 14.sp, textAlign = TextAlign.Center)
                        Spacer(modifier = Modifier.height(10.dp))
                        // Retry only calls `onRetry`. The caller is expected to reset `payload` to
                        // null or a new value for this body to change.
                        OutlinedButton(onClick = onRetry,
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            shape = RoundedCornerShape(14.dp)) { Text("🔄  ხელახლა") }
                    }
                    else -> {
                        // The raw payload is passed on with a fixed 260 dp size. The dialog width
                        // therefore grows to at least that plus the 22 dp padding on each side.
                        QrImage(payload, sizeDp = 260.dp)
                        Spacer(modifier = Modifier.height(8.dp))
                        // The same link as text, for copying it to the other phone by hand.
                        SelectionContainer {
                            // The test tag lets UI tests find the link text and read the exact
                            // payload shown.
                            Text(
                                payload, color = MedTheme.c.textMuted, fontSize = 11.sp, textAlign = TextAlign.Center,
                                modifier = Modifier.testTag("pairing_link_text"),
                            )
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            "იმ ადამიანის ტელეფონის კამერით, ვინც წამალს იღებს, დაასკანირეთ ეს კოდი და მიჰყევით გვერდზე " +
                                "გახსნილ ნაბიჯს. აპი თავისით შეუერთდება. კოდი მხოლოდ ერთხელ მუშაობს " +
                                "და გასაღებს შეიცავს, ამიტომ ეკრანის ფოტო არავის გაუგზავნოთ.",
                            color = MedTheme.c.text, fontSize = 13.sp, textAlign = TextAlign.Center,
                        )
                    }
                }
                Spacer(modifier = Modifier.height(14.dp))
                // The close button is shown in every state, including while loading, and calls the
                // same `onDismiss` as an outside tap.
                Button(onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MedTheme.c.primary),
                ) { Text("დახურვა") }
            }
        }
    }
}
