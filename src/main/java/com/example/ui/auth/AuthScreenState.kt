/*
 * Creates Jetpack Compose mutable state holders for an auth form, each starting as false, the
 * empty string, or step 1, and pairs each holder with one-line read and write wrappers. The
 * factories are internal, so other code in the module can build and keep the holders. The wrappers
 * are private, so they are reachable only from this file. Every read and write goes straight to
 * MutableState.value, so writing a holder that a composable read schedules that reader to
 * recompose. The holders share no state with one another.
 */
package com.example.ui.auth

// State factories and small getter and setter helpers for the auth form's
// mutable state values, such as the register toggle, credentials, and
// registration step.

internal fun createIsRegisterState() = androidx.compose.runtime.mutableStateOf(value = false)

private fun getIsRegister(isRegisterState: androidx.compose.runtime.MutableState<Boolean>): Boolean = isRegisterState.value

/**
 * Under mutableStateOf's default structural equality policy, writing the value the holder already
 * has, such as true over true, triggers no recomposition.
 */
private fun setIsRegister(isRegisterState: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { isRegisterState.value = value }

internal fun createUsePairingCodeState() = androidx.compose.runtime.mutableStateOf(value = false)

private fun getUsePairingCode(usePairingCodeState: androidx.compose.runtime.MutableState<Boolean>): Boolean = usePairingCodeState.value

private fun setUsePairingCode(usePairingCodeState: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { usePairingCodeState.value = value }

private fun getResetMode(resetModeState: androidx.compose.runtime.MutableState<Boolean>): Boolean = resetModeState.value

private fun setResetMode(resetModeState: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { resetModeState.value = value }

/**
 * Top-level declaration order has no effect in Kotlin, so this factory works the same sitting
 * after its getter and setter.
 */
internal fun createResetModeState() = androidx.compose.runtime.mutableStateOf(value = false)

/**
 * The reset code starts empty, and setResetCode stores any string as given, with no trimming,
 * length or format check.
 */
internal fun createResetCodeState() = androidx.compose.runtime.mutableStateOf(value = "")

private fun getResetCode(resetCodeState: androidx.compose.runtime.MutableState<String>): String = resetCodeState.value

private fun setResetCode(resetCodeState: androidx.compose.runtime.MutableState<String>, value: String) { resetCodeState.value = value }

internal fun createEmailState() = androidx.compose.runtime.mutableStateOf(value = "")

private fun getEmail(emailState: androidx.compose.runtime.MutableState<String>): String = emailState.value

private fun setEmail(emailState: androidx.compose.runtime.MutableState<String>, value: String) { emailState.value = value }

/**
 * These wrappers accept any MutableState of the matching type, not only holders made by this
 * file's factories.
 */
private fun getPassword(passwordState: androidx.compose.runtime.MutableState<String>): String = passwordState.value

private fun setPassword(passwordState: androidx.compose.runtime.MutableState<String>, value: String) { passwordState.value = value }

private fun getPasswordVisible(passwordVisibleState: androidx.compose.runtime.MutableState<Boolean>): Boolean = passwordVisibleState.value

private fun setPasswordVisible(passwordVisibleState: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { passwordVisibleState.value = value }

internal fun createShowScannerState() = androidx.compose.runtime.mutableStateOf(value = false)

private fun getShowScanner(showScannerState: androidx.compose.runtime.MutableState<Boolean>): Boolean = showScannerState.value

private fun setShowScanner(showScannerState: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { showScannerState.value = value }

internal fun createCaregiverNameState() = androidx.compose.runtime.mutableStateOf(value = "")

private fun getCaregiverName(caregiverNameState: androidx.compose.runtime.MutableState<String>): String = caregiverNameState.value

private fun setCaregiverName(caregiverNameState: androidx.compose.runtime.MutableState<String>, value: String) { caregiverNameState.value = value }

internal fun createPatientNicknameState() = androidx.compose.runtime.mutableStateOf(value = "")

private fun getPatientNickname(patientNicknameState: androidx.compose.runtime.MutableState<String>): String = patientNicknameState.value

private fun setPatientNickname(patientNicknameState: androidx.compose.runtime.MutableState<String>, value: String) { patientNicknameState.value = value }

/**
 * The invite code is stored verbatim, so any normalising such as trimming or changing case must
 * happen before setInviteCode is called.
 */
internal fun createInviteCodeState() = androidx.compose.runtime.mutableStateOf(value = "")

private fun getInviteCode(inviteCodeState: androidx.compose.runtime.MutableState<String>): String = inviteCodeState.value

private fun setInviteCode(inviteCodeState: androidx.compose.runtime.MutableState<String>, value: String) { inviteCodeState.value = value }

/**
 * The registration step counts from 1, not 0, so a fresh holder reads as the first step.
 */
internal fun createRegStepState() = androidx.compose.runtime.mutableStateOf(value = 1)

private fun getRegStep(regStepState: androidx.compose.runtime.MutableState<Int>): Int = regStepState.value

/**
 * Any Int is stored, including 0, negatives or values past the last step, so callers must keep the
 * step within the steps the form handles.
 */
private fun setRegStep(regStepState: androidx.compose.runtime.MutableState<Int>, value: Int) { regStepState.value = value }

internal fun createRegForSelfState() = androidx.compose.runtime.mutableStateOf(value = false)

private fun getRegForSelf(regForSelfState: androidx.compose.runtime.MutableState<Boolean>): Boolean = regForSelfState.value

private fun setRegForSelf(regForSelfState: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { regForSelfState.value = value }

/**
 * Terms start unaccepted, so a fresh holder reads false until setTermsAccepted is called with
 * true.
 */
internal fun createTermsAcceptedState() = androidx.compose.runtime.mutableStateOf(value = false)

private fun getTermsAccepted(termsAcceptedState: androidx.compose.runtime.MutableState<Boolean>): Boolean = termsAcceptedState.value

private fun setTermsAccepted(termsAcceptedState: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { termsAcceptedState.value = value }
