/*
 * Draws the sign-in and registration forms for the auth screen. The caller owns every input as a
 * MutableState and computes each validity flag; this function only reads and writes that state and
 * reports submissions through the callbacks. isRegister picks between the two flows. Sign-in has
 * three modes, tested in a fixed order: pairing code (QR scan), password reset, then e-mail and
 * password. Registration is a small wizard driven by regStep, where regForSelf decides whether it
 * ends at step 3 or goes on to a patient-nickname step 4. Because email and password are shared by
 * all forms, text typed in one mode is still there in another.
 */
package com.example.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.BarcodeCaptureDialog
import com.example.ui.theme.MedPalette

// Form body of the auth screen: sign-in (e-mail, password reset or pairing code) and the registration steps.
@Composable
fun AuthScreenBody(
    isRegister: MutableState<Boolean>,
    usePairingCode: MutableState<Boolean>,
    c: MedPalette,
    email: MutableState<String>,
    onRequestResetCode: (String) -> Unit,
    emailValid: Boolean,
    resetCode: MutableState<String>,
    passwordValid: Boolean,
    loginEnabled: Boolean,
    showScanner: MutableState<Boolean>,
    resetMode: MutableState<Boolean>,
    onResetPassword: (String, String, String) -> Unit,
    onLoginWithEmail: (String, String) -> Unit,
    onLoginWithPairingCode: (String) -> Unit,
    regForSelf: MutableState<Boolean>,
    regStep: MutableState<Int>,
    inviteCode: MutableState<String>,
    inviteValid: Boolean,
    caregiverName: MutableState<String>,
    onRegisterCaregiverWithPatient: (String, String, String, String, String, Boolean) -> Unit,
    patientNickname: MutableState<String>,
    registerEnabled: Boolean,
    password: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
    termsAccepted: MutableState<Boolean>,
    uriHandler: UriHandler,
) {
    // Single padded column with no scroll modifier; everything below stacks top to bottom, left
    // aligned.
    Column(
        modifier = Modifier
            .padding(horizontal = 20.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Mode selector tabs
        Segmented(
            "შესვლა",
            "რეგისტრაცია",
            isRegister.value,
            { isRegister.value = it },
            "tab_login",
            "tab_register"
        )
        Spacer(modifier = Modifier.height(20.dp))

        // Sign-in flow. The second Segmented control's value and handler write straight into
        // usePairingCode, so switching it changes which branch below renders on the next
        // recomposition.
        if (!isRegister.value) {
            Segmented(
                "ელ-ფოსტით",
                "წყვილის კოდით",
                usePairingCode.value,
                { usePairingCode.value = it },
                "login_type_caregiver",
                "login_type_elderly",
                true
            )
            Spacer(modifier = Modifier.height(16.dp))

            // Pairing mode is tested before resetMode, so if both flags are true the pairing text
            // wins; the submit button's label and action below use the same order, so content and
            // action stay matched.
            if (usePairingCode.value) {
                Text(
                    text = "ამ ტელეფონის დასაკავშირებლად მზრუნველმა თავის აპში უნდა აჩვენოს QR კოდი. დააჭირეთ ღილაკს და კამერა მიუთითეთ კოდისკენ.",
                    color = c.text,
                    fontSize = 14.sp
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "კოდი მხოლოდ ერთხელ მუშაობს და გასაღებს შეიცავს, რომლითაც წამლების სია იშიფრება.",
                    color = c.textMuted,
                    fontSize = 12.sp
                )
            } else if (resetMode.value) {
                // Reset mode: the user requests a code by e-mail, then enters that code and a new
                // password, and all three values are sent together by the primary button.
                Text(
                    text = "ჩაწერეთ ელ-ფოსტა და დააჭირეთ „კოდის გაგზავნას“. წერილით მოგივა 8-ნიშნა კოდი, რომელიც 30 წუთი მოქმედებს. შემდეგ ჩაწერეთ აქ კოდი და ახალი პაროლი.",
                    color = c.text,
                    fontSize = 15.sp
                )
                Spacer(modifier = Modifier.height(14.dp))
                // Writes the same email state used by login and registration, so an address typed
                // here stays filled in after leaving reset mode.
                AuthField(
                    value = email.value,
                    onValueChange = { email.value = it },
                    label = "ელ-ფოსტა",
                    icon = Icons.Default.Email,
                    keyboardType = KeyboardType.Email,
                    tag = "reset_email_input"
                )
                // Only sends the current text to the caller, and only while emailValid is true;
                // this composable shows no result or error for the request.
                TextButton(
                    onClick = { onRequestResetCode(email.value) },
                    enabled = emailValid
                ) {
                    Text("კოდის გაგზავნა")
                }
                Spacer(modifier = Modifier.height(12.dp))
                // Holds the mailed reset code as typed; this form applies no length or format
                // check to it.
                AuthField(
                    value = resetCode.value,
                    onValueChange = { resetCode.value = it },
                    label = "კოდი",
                    icon = Icons.Default.Pin,
                    tag = "reset_code_input"
                )
                Spacer(modifier = Modifier.height(12.dp))
                // The new password reuses the shared password state; isError is set only when the
                // field is non-empty and passwordValid is false, so an untouched field is not
                // marked red.
                PasswordField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = "ახალი პაროლი",
                    visible = passwordVisible.value,
                    onToggleVisible = { passwordVisible.value = !passwordVisible.value },
                    tag = "reset_password_input",
                    isError = password.value.length > 0 && !passwordValid
                )
                Spacer(modifier = Modifier.height(6.dp))
                // Hint text shows the characters still missing as 10 minus the current length, so
                // typing 4 characters while passwordValid is false shows 6; an empty field falls
                // back to the plain minimum-length note.
                Text(
                    text = if (password.value.length > 0 && !passwordValid) 
                        "კიდევ ${10 - password.value.length} სიმბოლო დაგჭირდებათ" 
                    else 
                        "მინიმუმ 10 სიმბოლო.",
                    color = if (password.value.length > 0 && !passwordValid) c.danger else c.textMuted,
                    fontSize = 14.sp
                )
            } else {
                // Plain e-mail login; unlike reset and registration, this password field shows no
                // error state or length hint.
                AuthField(
                    value = email.value,
                    onValueChange = { email.value = it },
                    label = "ელ-ფოსტა",
                    icon = Icons.Default.Email,
                    keyboardType = KeyboardType.Email,
                    tag = "login_email_input"
                )
                Spacer(modifier = Modifier.height(12.dp))
                PasswordField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = "პაროლი",
                    visible = passwordVisible.value,
                    onToggleVisible = { passwordVisible.value = !passwordVisible.value },
                    tag = "login_password_input"
                )
            }

            Spacer(modifier = Modifier.height(22.dp))
            // One button serves all three sign-in modes, and a single loginEnabled flag gates it,
            // so the caller must work out that flag for whichever mode is active.
            PrimaryButton(
                text = if (usePairingCode.value) "QR კოდის დასკანირება" else if (resetMode.value) "პაროლის შეცვლა" else "შესვლა",
                enabled = loginEnabled,
                tag = "login_submit_btn"
            ) {
                // In pairing mode the button only opens the scanner; the pairing login itself
                // happens in the dialog's onResult below.
                if (usePairingCode.value) {
                    showScanner.value = true
                } else if (resetMode.value) {
                    onResetPassword(email.value, resetCode.value, password.value)
                } else {
                    onLoginWithEmail(email.value, password.value)
                }
            }
            // The reset toggle is hidden in pairing mode. Clicking it flips resetMode and clears
            // password, so a login password is not carried into the new-password field, or the
            // other way round.
            if (!usePairingCode.value) {
                TextButton(
                    onClick = {
                        resetMode.value = !resetMode.value
                        password.value = ""
                    }
                ) {
                    Text(if (resetMode.value) "შესვლაზე დაბრუნება" else "დაგავიწყდათ პაროლი?")
                }
            }
            // Shown only in plain e-mail login, as a second way to open the same scanner as the
            // pairing-mode button.
            if (!usePairingCode.value && !resetMode.value) {
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedButton(
                    onClick = { showScanner.value = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("scan_site_qr_btn")
                ) {
                    Text("გაურკვეველია? დასკანირე საიტის QR კოდი", fontWeight = FontWeight.Bold)
                }
            }

            // The dialog is shown while showScanner is true, whichever button set it. A scan
            // result first hides the dialog and then hands the scanned text to
            // onLoginWithPairingCode; dismissing only hides it.
            if (showScanner.value) {
                BarcodeCaptureDialog(
                    title = "დაასკანირეთ QR კოდი",
                    subtitle = "მიუთითეთ კამერა QR კოდისკენ",
                    onResult = {
                        showScanner.value = false
                        onLoginWithPairingCode(it)
                    },
                    onDismiss = { showScanner.value = false }
                )
            }
        } else {
            // Registration Steps
            val clipboardManager = LocalClipboardManager.current
            // Registration flow. The counter's total is 3 when registering for oneself and 4
            // otherwise, so step 2 on the self path reads "2 / 3". The clipboard manager is read
            // just above, in composable scope, because a CompositionLocal cannot be read inside a
            // click lambda.
            Text(
                text = "ნაბიჯი ${regStep.value} / ${if (regForSelf.value) 3 else 4}",
                color = c.textMuted,
                fontSize = 14.sp
            )
            Spacer(modifier = Modifier.height(10.dp))

            // Steps 1 to 3 match exactly; any other regStep value, not only 4, renders the
            // nickname step in the else branch.
            when (regStep.value) {
                // Both choices set regForSelf and move to step 2. That flag later sets the step
                // total, what step 3's button does, and whether step 3 also checks the invite.
                1 -> {
                    Text("ვისთვის გჭირდებათ აპლიკაცია?", color = c.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        "ამ არჩევანზე იქნება დამოკიდებული, ვის ეცნობება, თუ წამალი არ მიიღეს.",
                        color = c.textMuted,
                        fontSize = 15.sp
                    )
                    Spacer(modifier = Modifier.height(16.dp))

                    // Option 1: For myself
                    PrimaryButton("ჩემთვის", true, "register_for_self", onClick = {
                        regForSelf.value = true
                        regStep.value = 2
                    })
                    Text("წამალს თავად ვიღებ. სიგნალი ჩემს ტელეფონზე დარეკავს, ახლობელს შეტყობინება არ გაეგზავნება.", color = c.textMuted, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp, bottom = 16.dp))

                    // Option 2: For someone else
                    OutlinedButton(
                        onClick = {
                            regForSelf.value = false
                            regStep.value = 2
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("register_for_other")
                    ) {
                        Text("ვუვლი ახალბედს", fontWeight = FontWeight.Bold)
                    }
                    Text("ვუვლი ახლობელს. თუ წამალს 15 წუთში არ მიიღებს, მე მომივა შეტყობინება.", color = c.textMuted, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
                }
                2 -> {
                    Text("გამარჯობა! დავიწყოთ კოდით", color = c.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(6.dp))
                    Text("კოდი გამოგიგზავნათ იმ ადამიანმა, ვინც აპლიკაციაზე მოგიწვიათ.", color = c.textMuted, fontSize = 15.sp)
                    Spacer(modifier = Modifier.height(16.dp))

                    // Both paths enter an invite code here; it is kept in inviteCode and sent with
                    // the final registration call.
                    AuthField(
                        value = inviteCode.value,
                        onValueChange = { inviteCode.value = it },
                        label = "მოსაწვევი კოდი",
                        icon = Icons.Default.Pin,
                        tag = "register_invite_input"
                    )
                    // Copies whatever is in the invite field to the system clipboard, even if it
                    // is empty or not valid.
                    TextButton(
                        onClick = {
                            clipboardManager.setText(AnnotatedString(inviteCode.value))
                        }
                    ) {
                        Text("კოდის ასლის შენახვა")
                    }

                    Spacer(modifier = Modifier.height(8.dp))
                    // Moving to step 3 needs inviteValid, which the caller computes from
                    // inviteCode.
                    PrimaryButton("გაგრძელება", inviteValid, "register_next_1", onClick = { regStep.value = 3 })
                    // Going back only changes regStep; the hoisted values stay, so the code is
                    // still filled in on return.
                    TextButton(onClick = { regStep.value = 1 }) { Text("უკან დაბრუნება") }
                }
                3 -> {
                    Text("ახლა თქვენ შესახებ", color = c.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(6.dp))
                    Text("მხოლოდ სახელი და ელ-ფოსტა. ტელეფონის ნომერს, მისამართს და ასაკს არ ვითხოვთ.", color = c.textMuted, fontSize = 15.sp)
                    Spacer(modifier = Modifier.height(16.dp))

                    // The name is only checked with isNotBlank by step 3's button, so any text
                    // that is not all whitespace is accepted.
                    AuthField(
                        value = caregiverName.value,
                        onValueChange = { caregiverName.value = it },
                        label = "თქვენი სახელი",
                        icon = Icons.Default.Person,
                        tag = "register_name_input",
                        capitalization = KeyboardCapitalization.Words
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // Same email state as sign-in, so an address typed at login carries over into
                    // registration.
                    AuthField(
                        value = email.value,
                        onValueChange = { email.value = it },
                        label = "ელ-ფოსტა",
                        icon = Icons.Default.Email,
                        keyboardType = KeyboardType.Email,
                        tag = "register_email_input"
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // Same shared password and the same error rule as the reset form: it is marked
                    // red only when non-empty and not valid.
                    PasswordField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        label = "პაროლი",
                        visible = passwordVisible.value,
                        onToggleVisible = { passwordVisible.value = !passwordVisible.value },
                        tag = "register_password_input",
                        isError = password.value.length > 0 && !passwordValid
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // Same remaining-count rule as the reset hint (10 minus length), with a longer
                    // fallback message.
                    Text(
                        text = if (password.value.length > 0 && !passwordValid) 
                            "კიდევ ${10 - password.value.length} სიმბოლო დაგჭირდებათ" 
                        else 
                            "მინიმუმ 10 სიმბოლო. კარგად გამოდგება სამი სიტყვა ერთად.",
                        color = if (password.value.length > 0 && !passwordValid) c.danger else c.textMuted,
                        fontSize = 14.sp
                    )

                    Spacer(modifier = Modifier.height(12.dp))
                    // Terms checkbox
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // Terms acceptance is hoisted in termsAccepted and is required by step 3's
                        // button.
                        Checkbox(
                            checked = termsAccepted.value,
                            onCheckedChange = { termsAccepted.value = it },
                            modifier = Modifier.testTag("register_terms_checkbox")
                        )
                        Text("ვეთანხმები გამოყენების პირობებს და კონფიდენციალურობის პოლიტიკას", color = c.text, fontSize = 14.sp)
                    }
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // Both buttons open their pages through the supplied UriHandler and leave
                        // the checkbox unchanged.
                        TextButton(onClick = { uriHandler.openUri("https://app.example/terms") }) {
                            Text("გამოყენების პირობები")
                        }
                        TextButton(onClick = { uriHandler.openUri("https://app.example/privacy") }) {
                            Text("კონფიდენციალურობა")
                        }
                    }

                    Spacer(modifier = Modifier.height(8.dp))
                    // Enabled needs a non-blank name, emailValid, passwordValid and ticked terms.
                    // On the self path it also rechecks inviteValid. For others, (!regForSelf ||
                    // inviteValid) is true whatever inviteValid is, so only step 2 enforced it.
                    PrimaryButton(
                        text = if (regForSelf.value) "ანგარიშის შექმნა" else "გაგრძელება",
                        enabled = caregiverName.value.isNotBlank() && emailValid && passwordValid && termsAccepted.value && (!regForSelf.value || inviteValid),
                        tag = "register_next_2",
                        onClick = {
                            if (regForSelf.value) {
                                // The self path submits straight from step 3, passing an empty
                                // nickname and true as the final argument.
                                onRegisterCaregiverWithPatient(caregiverName.value, email.value, password.value, "", inviteCode.value, true)
                            } else {
                                // The other path goes on to collect the patient's nickname before
                                // any registration call.
                                regStep.value = 4
                            }
                        }
                    )
                    // Back to the invite step; entered name, e-mail, password and terms state are
                    // kept.
                    TextButton(onClick = { regStep.value = 2 }) { Text("უკან დაბრუნება") }
                }
                else -> {
                    // Step 4 for others
                    Text("ვის უვლით?", color = c.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(6.dp))
                    Text("ჩაწერეთ მხოლოდ მეტსახელი, მაგალითად „ბებო“ ან „პაპა“. სრული სახელი არ გვჭირდება.", color = c.textMuted, fontSize = 15.sp)
                    Spacer(modifier = Modifier.height(16.dp))

                    // The nickname goes into patientNickname and is sent as the fourth argument of
                    // the registration callback.
                    AuthField(
                        value = patientNickname.value,
                        onValueChange = { patientNickname.value = it },
                        label = "მეტსახელი",
                        icon = Icons.Default.Favorite,
                        tag = "register_patient_input",
                        capitalization = KeyboardCapitalization.Words
                    )

                    Spacer(modifier = Modifier.height(16.dp))
                    // Unlike step 3, the enabled rule here comes entirely from the caller's
                    // registerEnabled. The click sends the nickname with false as the final
                    // argument, the reverse of the self path.
                    PrimaryButton(
                        text = "ანგარიშის შექმნა",
                        enabled = registerEnabled,
                        tag = "register_submit_btn",
                        onClick = {
                            onRegisterCaregiverWithPatient(caregiverName.value, email.value, password.value, patientNickname.value, inviteCode.value, false)
                        }
                    )
                    // Back to step 3 with all fields kept; pressing continue there returns here
                    // without submitting.
                    TextButton(onClick = { regStep.value = 3 }) { Text("უკან დაბრუნება") }
                }
            }
        }
    }
}
