/*
 * Assigns caller-owned Compose MutableState holders in response to form events, and on submit
 * reads them back to call the login, reset or registration lambdas passed in. None of these
 * functions keep state of their own, so any composable that reads a changed holder recomposes.
 * Registration moves through numbered steps: picking self or other registration sets step 2, step
 * 3 holds the caregiver form, and its submit either registers at once (self) or moves to step 4
 * for a patient nickname before registering. Login submit picks one of three paths from the
 * pairing-code and reset-mode flags.
 */
package com.example.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.sp
import com.example.medconfirm.network.RetrofitClient

// Event handlers and small UI builders for the login and registration forms of AuthScreen:
// text edits, toggles, step changes, clipboard paste, scanner control and the submit actions.
private fun onRegisterToggle(isRegister: MutableState<Boolean>, value: Boolean) {
    isRegister.value = value
}
private fun onPairingCodeToggle(usePairingCode: MutableState<Boolean>, value: Boolean) {
    usePairingCode.value = value
}
private fun onLoginEmailChange(email: MutableState<String>, value: String) {
    email.value = value
}
/**
 * The email is trimmed only for the callback, and the field keeps exactly what the user typed.
 */
private fun onRequestResetCode(onRequestResetCode: (String) -> Unit, email: MutableState<String>) {
    onRequestResetCode(email.value.trim())
}
private fun onResetCodeChange(resetCode: MutableState<String>, value: String) {
    // Because the hyphen is filtered out on every edit, retyping formatted text never adds a
    // second one. For example, "ab12-cd34x" becomes "AB12CD34X", is cut to "AB12CD34" and is
    // stored as "AB12-CD34". Input of four or fewer characters, such as "ab1", is stored as "AB1"
    // with no hyphen.
    val clean = value.uppercase().filter { it.isLetterOrDigit() }.take(8)
    resetCode.value = if (clean.length > 4) clean.take(4) + "-" + clean.drop(4) else clean
}
private fun onLoginPasswordChange(password: MutableState<String>, value: String) {
    password.value = value
}
private fun onTogglePasswordVisibility(passwordVisible: MutableState<Boolean>) {
    passwordVisible.value = !passwordVisible.value
}
private fun onResetEmailChange(email: MutableState<String>, value: String) {
    email.value = value
}
private fun onResetPasswordChange(password: MutableState<String>, value: String) {
    password.value = value
}
private fun onToggleResetPasswordVisibility(passwordVisible: MutableState<Boolean>) {
    passwordVisible.value = !passwordVisible.value
}
private fun onSubmitLogin(
    onResetPassword: (String, String, String) -> Unit,
    onLoginWithEmail: (String, String) -> Unit,
    usePairingCode: MutableState<Boolean>,
    showScanner: MutableState<Boolean>,
    resetMode: MutableState<Boolean>,
    email: MutableState<String>,
    resetCode: MutableState<String>,
    password: MutableState<String>
) {
    // The pairing-code flag is checked first, so if reset mode is also on, submit opens the
    // scanner and sends nothing. The reset code is passed as stored, hyphen included, and
    // passwords are never trimmed.
    if (usePairingCode.value) {
        showScanner.value = true
    } else if (resetMode.value) {
        onResetPassword(email.value.trim(), resetCode.value, password.value)
    } else {
        onLoginWithEmail(email.value.trim(), password.value)
    }
}
private fun onResetModeToggle(resetMode: MutableState<Boolean>, password: MutableState<String>) {
    resetMode.value = !resetMode.value
    // Clears the password on every switch so text typed as a login password is not reused as the
    // new reset password, and the reverse.
    password.value = ""
}
@Composable
private fun RowScope.ResetModeLabel(resetMode: MutableState<Boolean>) {
    // The label shows one of two fixed strings, chosen by the current reset-mode value.
    Text(
        text = if (resetMode.value) "უკან, შესვლაზე" else "პაროლი დამავიწყდა",
        fontSize = 15.sp
    )
}
private fun onOpenScanner(showScanner: MutableState<Boolean>) {
    showScanner.value = true
}
private fun onPairingCodeScanned(
    onLoginWithPairingCode: (String) -> Unit,
    showScanner: MutableState<Boolean>,
    code: String
) {
    // Hides the scanner before calling the callback, and passes the scanned code through
    // unchanged.
    showScanner.value = false
    onLoginWithPairingCode(code)
}
private fun onCloseScanner(showScanner: MutableState<Boolean>) {
    showScanner.value = false
}
private fun onSelectSelfRegistration(regForSelf: MutableState<Boolean>, regStep: MutableState<Int>) {
    regForSelf.value = true
    regStep.value = 2
}
private fun onSelectOtherRegistration(regForSelf: MutableState<Boolean>, regStep: MutableState<Int>) {
    regForSelf.value = false
    regStep.value = 2
}
private fun onInviteCodeChange(inviteCode: MutableState<String>, value: String) {
    // Stores the output of formatInviteCode, not the raw text.
    inviteCode.value = formatInviteCode(value)
}
private fun onPasteInviteCode(clipboard: ClipboardManager, inviteCode: MutableState<String>) {
    // If the clipboard has no text, an empty string goes to findInviteCode. Whatever it returns
    // replaces the current field.
    inviteCode.value = findInviteCode(clipboard.getText()?.text ?: "")
}
private fun onRegStepThree(regStep: MutableState<Int>) {
    regStep.value = 3
}
private fun onRegStepOne(regStep: MutableState<Int>) {
    regStep.value = 1
}
private fun onCaregiverNameChange(caregiverName: MutableState<String>, value: String) {
    caregiverName.value = value
}
private fun onRegisterEmailChange(email: MutableState<String>, value: String) {
    email.value = value
}
private fun onRegisterPasswordChange(password: MutableState<String>, value: String) {
    password.value = value
}
private fun onRegisterTogglePasswordVisibility(passwordVisible: MutableState<Boolean>) {
    passwordVisible.value = !passwordVisible.value
}
private fun onTermsAcceptedChange(termsAccepted: MutableState<Boolean>, value: Boolean) {
    termsAccepted.value = value
}
private fun onOpenTerms(uriHandler: UriHandler) {
    // The page name is appended to currentBaseUrl with no separator. The base URL is read at click
    // time.
    uriHandler.openUri(RetrofitClient.currentBaseUrl + "terms.html")
}
private fun onOpenPrivacy(uriHandler: UriHandler) {
    uriHandler.openUri(RetrofitClient.currentBaseUrl + "privacy.html")
}
private fun onSubmitCaregiverRegistration(
    onRegisterCaregiverWithPatient: (String, String, String, String, String, Boolean) -> Unit,
    regForSelf: MutableState<Boolean>,
    caregiverName: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    inviteCode: MutableState<String>,
    regStep: MutableState<Int>
) {
    // Registering for oneself sends an empty patient nickname and true. Otherwise the flow
    // continues to step 4 to collect the nickname.
    if (regForSelf.value) {
        onRegisterCaregiverWithPatient(
            caregiverName.value.trim(),
            email.value.trim(),
            password.value,
            "",
            inviteCode.value.trim(),
            true
        )
    } else {
        regStep.value = 4
    }
}
private fun onRegStepTwo(regStep: MutableState<Int>) {
    regStep.value = 2
}
private fun onPatientNicknameChange(patientNickname: MutableState<String>, value: String) {
    patientNickname.value = value
}
private fun onSubmitPatientRegistration(
    onRegisterCaregiverWithPatient: (String, String, String, String, String, Boolean) -> Unit,
    caregiverName: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    patientNickname: MutableState<String>,
    inviteCode: MutableState<String>
) {
    // Sends the same caregiver fields as the self branch, but adds the trimmed nickname and false.
    onRegisterCaregiverWithPatient(
        caregiverName.value.trim(),
        email.value.trim(),
        password.value,
        patientNickname.value.trim(),
        inviteCode.value.trim(),
        false
    )
}
/**
 * Returns from the nickname step to the caregiver form. Its fields keep their values because
 * nothing here clears them.
 */
private fun onBackToRegStepThree(regStep: MutableState<Int>) {
    regStep.value = 3
}
