/*
 * Builds the scaffold pieces of the app screen: a snackbar host, a top bar and a caregiver-only
 * bottom bar, and passes user actions on to MedConfirmViewModel. The top bar works out its
 * greeting and section label from the mode, the account and the self-mode state. The bottom bar
 * shows a badge with the number of medications that need a refill. Callbacks are remembered per
 * view model, so the bars get the same lambda across recompositions. Thin wrapper functions read
 * State values and forward dialog actions.
 */
package com.example.ui

import com.example.data.model.UserAccount
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.data.model.Medication
import com.example.data.model.PatientProfile
import com.example.data.repository.AuthState
import com.example.data.repository.KeyState
import com.example.ocr.RxCandidate
import com.example.ui.components.MedBottomBar
import com.example.ui.components.MedTopBar

// Readers and writers for the state held by MedConfirmApp.
private fun authStateOf(authState: State<AuthState>): AuthState = authState.value

private fun registrationSuccessPatientOf(
    registrationSuccessPatient: State<PatientProfile?>,
): PatientProfile? = registrationSuccessPatient.value

private fun showAuthSheetOf(showAuthSheet: State<Boolean>): Boolean = showAuthSheet.value

private fun showAddPatientDialogOf(showAddPatientDialog: State<Boolean>): Boolean =
    showAddPatientDialog.value

private fun showAddMedDialogOf(showAddMedDialog: State<Boolean>): Boolean = showAddMedDialog.value

private fun rxPrefillOf(rxPrefill: State<RxCandidate?>): RxCandidate? = rxPrefill.value

private fun showPairingDialogOf(showPairingDialog: State<Boolean>): Boolean = showPairingDialog.value

private fun pendingPairLinkOf(pendingPairLink: State<String?>): String? = pendingPairLink.value

private fun keyStateOf(keyState: State<KeyState>): KeyState = keyState.value

private fun recoveryTextOf(recoveryText: State<String?>): String? = recoveryText.value

private fun pairingPayloadOf(pairingPayload: MutableState<String>): String = pairingPayload.value

/**
 * Writing through the MutableState makes any composable that reads pairingPayload recompose with
 * the new text.
 */
private fun setPairingPayload(pairingPayload: MutableState<String>, value: String) {
    pairingPayload.value = value
}

// Handlers that forward dialog and screen actions to the view model.
internal fun loginWithEmail(viewModel: MedConfirmViewModel, email: String, password: String) {
    viewModel.loginWithEmail(email, password)
}

internal fun loginWithPairingCode(viewModel: MedConfirmViewModel, code: String) {
    viewModel.loginWithPairingCode(code)
}

internal fun requestResetCode(viewModel: MedConfirmViewModel, email: String) {
    viewModel.requestResetCode(email)
}

internal fun resetPassword(viewModel: MedConfirmViewModel, email: String, code: String, newPassword: String) {
    viewModel.resetPassword(email, code, newPassword)
}

/**
 * Most of these arguments are Strings, so swapping two of them in a call would still compile. The
 * order must match the view model's parameter list exactly.
 */
internal fun registerCaregiverWithPatient(
    viewModel: MedConfirmViewModel, caregiverName: String, email: String, password: String,
    patientNickname: String, invite: String, forSelf: Boolean,
) {
    viewModel.registerCaregiverWithPatient(caregiverName, email, password, patientNickname, invite, forSelf)
}

internal fun dismissRegistrationSuccessDialog(viewModel: MedConfirmViewModel) {
    viewModel.dismissRegistrationSuccessDialog()
}

/**
 * Goes back to the dashboard through the general tab setter rather than through a separate
 * navigation call.
 */
internal fun showCaregiverDashboard(viewModel: MedConfirmViewModel) {
    viewModel.setCaregiverTab(CaregiverTab.DASHBOARD)
}

@Composable
internal fun MedConfirmAppSnackbar(snackbarHostState: SnackbarHostState) {
    // The host only displays messages. They appear only when code calls showSnackbar on this same
    // SnackbarHostState instance.
    SnackbarHost(hostState = snackbarHostState)
}

@Composable
internal fun MedConfirmAppTopBar(
    viewModel: MedConfirmViewModel,
    currentMode: State<AppMode>,
    userAccount: State<UserAccount>,
    selfMode: State<Boolean>,
    currentPatient: State<PatientProfile?>,
    isSyncing: State<Boolean>,
) {
    val modeValue = currentMode(currentMode)
    // Caregivers are greeted by their first name.
    val userName = if (modeValue == AppMode.ELDERLY) {
        "პაციენტი"
    } else {
        // Takes the first non-empty word, so "Ana Beridze" gives "Ana". The whole name is used
        // when it has no space, and an empty name gives the fallback label.
        userAccount(userAccount).fullName.split(" ").firstOrNull { it.isNotEmpty() }
            ?: (if (isPatientModeEnabled(selfMode)) "მე" else "მეთვალყურე")
    }
    // In elderly mode the label falls back to the generic patient text when no patient is
    // selected. In caregiver mode the admin check comes first, so an admin in self mode still sees
    // the admin-panel label.
    val sectionLabel = when (currentMode(currentMode)) {
        AppMode.ELDERLY -> currentPatient(currentPatient)?.name ?: "პაციენტი"
        AppMode.CAREGIVER -> when {
            userAccount(userAccount).isAdmin -> "ადმინი-პანელი"
            isPatientModeEnabled(selfMode) -> "ჩემი წამლები"
            else -> "მეთვალყურე"
        }
    }
    // An admin account in elderly mode gets no admin flag, because the mode must also be
    // caregiver.
    val isAdminFlag = currentMode(currentMode) == AppMode.CAREGIVER && userAccount(userAccount).isAdmin
    // Keying remember on viewModel keeps one lambda for each view model instance. MedTopBar then
    // gets a stable callback instead of a new one on every recomposition.
    val logout = remember(viewModel) { { viewModel.logout() } }
    val sync = remember(viewModel) { { viewModel.syncWithServer() } }

    MedTopBar(
        userName = userName,
        sectionLabel = sectionLabel,
        isAdmin = isAdminFlag,
        onLogout = logout,
        onSyncClick = sync,
        isSyncing = isSyncing(isSyncing)
    )
}

@Composable
internal fun MedConfirmAppBottomBar(
    viewModel: MedConfirmViewModel,
    currentMode: State<AppMode>,
    caregiverTab: State<CaregiverTab>,
    medications: State<List<Medication>>,
    userAccount: State<UserAccount>,
    selfMode: State<Boolean>,
) {
    // The bottom bar is shown only in caregiver mode.
    if (currentMode(currentMode) == AppMode.CAREGIVER) {
        val tabValue = caregiverTab(caregiverTab)
        // Remembered for the same reason as the top bar callbacks, so MedBottomBar gets a stable
        // tab handler.
        val onTabSelected = remember(viewModel) { { tab: CaregiverTab -> viewModel.setCaregiverTab(tab) } }
        val medicationList = medications(medications)
        // The count is recomputed on each recomposition. With five medications, two of which need
        // a refill, the badge gets 2, and an empty list gives 0.
        val refillCount = medicationList.count { it.isRefillNeeded() }
        
        MedBottomBar(
            currentTab = tabValue,
            onTabSelected = onTabSelected,
            refillNeededCount = refillCount,
            isAdmin = userAccount(userAccount).isAdmin,
            selfMode = isPatientModeEnabled(selfMode)
        )
    }
}
