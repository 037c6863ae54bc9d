/*
 * Builds the app's root screen from a view model: each view-model flow is collected into Compose
 * state, and the UI is recomposed whenever one of them changes. While signed out, only the update
 * prompt, the auth screen and a pending registration-success dialog are composed. Once signed in,
 * a Scaffold shows the bars and the content for the current mode, and a stack of overlay dialogs
 * follows, each driven by its own flag or nullable value. User actions travel through remembered
 * lambdas into helper functions that take the view model, and those functions change the flows
 * that feed back into this composable.
 */
package com.example.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.model.UserRole
import com.example.medconfirm.network.RetrofitClient
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.repository.AuthState
import com.example.data.repository.KeyState
import com.example.ui.auth.AuthScreen
import com.example.ui.components.AddMedicationDialog
import com.example.ui.components.AddPatientDialog
import com.example.ui.components.EnterRecoveryKeyDialog
import com.example.ui.components.EscalationPopUpDialog
import com.example.ui.components.MultiVerificationScannerDialog
import com.example.ui.components.PairingQrDialog
import com.example.ui.components.RecoveryKeyDialog
import com.example.ui.components.RegistrationSuccessDialog
import com.example.ui.components.VerificationResultDialog
import com.example.ui.components.WebPortalViewerDialog
import com.example.ui.elderly.ActiveAlarmFullscreenDialog
import com.example.ui.theme.MedTheme

/**
 * Root composable; the view model comes from the default viewModel() factory, so it is scoped to
 * the hosting activity or navigation entry unless a caller passes one in.
 */
@Composable
fun MedConfirmApp(viewModel: MedConfirmViewModel = viewModel()) {
    val context = LocalContext.current
    // collectAsStateWithLifecycle only gathers values while the lifecycle is at least STARTED, so
    // flow updates made in the background show up on return.
    val currentMode by viewModel.currentMode.collectAsStateWithLifecycle()
    val caregiverTab by viewModel.caregiverTab.collectAsStateWithLifecycle()
    val userAccount by viewModel.userAccount.collectAsStateWithLifecycle()
    val selfMode by viewModel.selfMode.collectAsStateWithLifecycle()
    val patients by viewModel.patients.collectAsStateWithLifecycle()
    val currentPatient by viewModel.currentPatient.collectAsStateWithLifecycle()
    val medications by viewModel.medications.collectAsStateWithLifecycle()
    val doseEvents by viewModel.doseEvents.collectAsStateWithLifecycle()
    val activeAlarm by viewModel.activeAlarm.collectAsStateWithLifecycle()
    val activeEscalationPopUp by viewModel.activeEscalationPopUp.collectAsStateWithLifecycle()
    val caregivers by viewModel.caregivers.collectAsStateWithLifecycle()
    val escalationAlerts by viewModel.escalationAlerts.collectAsStateWithLifecycle()
    val subscriptionTier by viewModel.subscriptionTier.collectAsStateWithLifecycle()
    val isSyncing by viewModel.isSyncing.collectAsStateWithLifecycle()
    val webPortalHasData by viewModel.webPortalHasData.collectAsStateWithLifecycle()
    val webPortalStatusMessage by viewModel.webPortalStatusMessage.collectAsStateWithLifecycle()
    // App update: check once when the screen first composes; offer only when an update is available.
    var availableUpdate by remember { mutableStateOf<AppUpdate?>(null) }
    // Kept as a MutableState object, not only as a delegate, so it can be handed to the update
    // buttons, which set it; the delegate on the next line reads and writes the same state.
    val updateDismissedState = remember { mutableStateOf(false) }
    var updateDismissed by updateDismissedState
    // The Unit key runs the check once each time this composable enters composition; a null result
    // means no update, so no dialog is shown.
    LaunchedEffect(Unit) { availableUpdate = UpdateChecker.check(context) }
    // A local val is needed because Kotlin cannot smart-cast a delegated var, and the lambdas
    // below need a non-null AppUpdate.
    val offeredUpdate = availableUpdate
    // Never prompt while an alarm is up.
    if (offeredUpdate != null && !updateDismissed && activeAlarm == null) {
        // This dialog sits before the auth gate, so the update offer can appear on the sign-in
        // screen as well as after sign-in.
        AlertDialog(
            onDismissRequest = { updateDismissed = true },
            title = { OfferedVersionText(offeredUpdate) },
            text = { OfferedNotesText(offeredUpdate) },
            confirmButton = {
                UpdateConfirmButton(context, offeredUpdate, updateDismissedState) {
                    Text("Download")
                }
            },
            dismissButton = {
                UpdateDismissButton(updateDismissedState) { Text("Later") }
            }
        )
    }
    val alarmSecondsRemaining by viewModel.alarmSecondsRemaining.collectAsStateWithLifecycle()
    val isScannerOpen by viewModel.isScannerOpen.collectAsStateWithLifecycle()
    val verificationDialogResult by viewModel.verificationDialogResult.collectAsStateWithLifecycle()
    val aiParsingState by viewModel.aiParsingState.collectAsStateWithLifecycle()
    val toastMessage by viewModel.toastMessage.collectAsStateWithLifecycle()
    val registeredUsers by viewModel.registeredUsers.collectAsStateWithLifecycle()
    val showWebPortalModal by viewModel.showWebPortalModal.collectAsStateWithLifecycle()
    val authState by viewModel.authState.collectAsStateWithLifecycle()
    val registrationSuccessPatient by viewModel.registrationSuccessPatient.collectAsStateWithLifecycle()
    val showAuthSheet by viewModel.showAuthSheet.collectAsStateWithLifecycle()
    val showAddPatientDialog by viewModel.showAddPatientDialog.collectAsStateWithLifecycle()
    val showAddMedDialog by viewModel.showAddMedDialog.collectAsStateWithLifecycle()
    val rxPrefill by viewModel.rxPrefill.collectAsStateWithLifecycle()
    val showPairingDialog by viewModel.showPairingDialog.collectAsStateWithLifecycle()
    val pendingPairLink by viewModel.pendingPairLink.collectAsStateWithLifecycle()
    val keyState by viewModel.keyState.collectAsStateWithLifecycle()
    val recoveryText by viewModel.recoveryText.collectAsStateWithLifecycle()
    // Generated pairing payload for the currently viewed patient's QR
    var pairingPayload by remember { mutableStateOf<String?>(null) }

    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the message, so each new non-null value shows one long toast. Clearing it back to
    // null lets the same text trigger again later, because the key has to change for the effect to
    // restart.
    LaunchedEffect(toastMessage) {
        toastMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            viewModel.clearToast()
        }
    }

    // Gate the whole UI behind auth until the user has signed in or created an account.
    if (authState == AuthState.UNAUTHENTICATED) {
        // The early return below means that, while signed out, nothing after it composes: no
        // Scaffold, no alarm, no recovery-key or pairing dialogs.
        MedConfirmAuthScreen(viewModel)
        // Show the registration success dialog while one is pending.
        registrationSuccessPatient?.let { p ->
            RegistrationSuccessDialog(
                patient = p,
                onDone = remember(viewModel) { { dismissRegistrationSuccessDialog(viewModel) } },
            )
        }
        return
    }

    // Back in the caregiver portal steps the tab history on non-Dashboard tabs;
    // everywhere else it falls through to the default behaviour.
    val portalBackActive = currentMode == AppMode.CAREGIVER &&
        caregiverTab != CaregiverTab.DASHBOARD
    // The handler is enabled only in caregiver mode on a non-Dashboard tab, so on the Dashboard or
    // in other modes back goes to the next handler or the activity. remember(viewModel) keeps the
    // same lambda across recompositions.
    BackHandler(enabled = portalBackActive, onBack = remember(viewModel) { { showCaregiverDashboard(viewModel) } })

    // The content lambda receives paddingValues for the bars, and these are passed down as
    // innerPadding.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = MedTheme.c.bg,
        topBar = {
            if (currentMode == AppMode.CAREGIVER) {
                // rememberUpdatedState returns the same State object on every recomposition and
                // only updates its value, so each child reads the latest value wherever it reads
                // it.
                MedConfirmAppTopBar(
                    viewModel, rememberUpdatedState(currentMode), rememberUpdatedState(userAccount),
                    rememberUpdatedState(selfMode), rememberUpdatedState(currentPatient), rememberUpdatedState(isSyncing),
                )
            }
        },
        bottomBar = {
            MedConfirmAppBottomBar(
                viewModel, rememberUpdatedState(currentMode), rememberUpdatedState(caregiverTab),
                rememberUpdatedState(medications), rememberUpdatedState(userAccount), rememberUpdatedState(selfMode),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        // When signed in, switch into caregiver mode.
        LaunchedEffect(patients, currentMode) {
            // Example: two patients, mode not CAREGIVER and role not ELDERLY switches to
            // CAREGIVER. An ELDERLY account, or an empty patient list, stays in its current mode.
            if (patients.isNotEmpty() && currentMode != AppMode.CAREGIVER && userAccount.role != UserRole.ELDERLY) {
                viewModel.setMode(AppMode.CAREGIVER)
            }
        }
        // Render whichever mode is active
        MedConfirmAppContent(
            viewModel = viewModel,
            currentMode = rememberUpdatedState(currentMode),
            currentPatient = rememberUpdatedState(currentPatient),
            userAccount = rememberUpdatedState(userAccount),
            doseEvents = rememberUpdatedState(doseEvents),
            activeAlarm = rememberUpdatedState(activeAlarm),
            caregiverTab = rememberUpdatedState(caregiverTab),
            selfMode = rememberUpdatedState(selfMode),
            patients = rememberUpdatedState(patients),
            medications = rememberUpdatedState(medications),
            escalationAlerts = rememberUpdatedState(escalationAlerts),
            subscriptionTier = rememberUpdatedState(subscriptionTier),
            webPortalHasData = rememberUpdatedState(webPortalHasData),
            webPortalStatusMessage = rememberUpdatedState(webPortalStatusMessage),
            isSyncing = rememberUpdatedState(isSyncing),
            aiParsingState = rememberUpdatedState(aiParsingState),
            caregivers = rememberUpdatedState(caregivers),
            innerPadding = paddingValues
        )
    }

    // The auth sheet: sign in or pair from a signed-in screen, closed by back.
    if (showAuthSheet) {
        // Dismissing by back or by an outside tap closes the sheet through the view model.
        // usePlatformDefaultWidth = false lets the auth screen use the full window width instead
        // of the platform dialog width.
        Dialog(onDismissRequest = remember(viewModel) { { viewModel.closeAuthSheet() } },
            properties = DialogProperties(usePlatformDefaultWidth = false)) {
            MedConfirmAuthScreen(viewModel)
        }
    }

    // Render the active alarm
    if (activeAlarm != null && !isScannerOpen) {
        // The alarm and scanner conditions exclude each other: opening the scanner hides the
        // fullscreen alarm, and both need a non-null alarm. The !! is required because the
        // delegated property cannot be smart-cast after the null check.
        ActiveAlarmFullscreenDialog(
            activeAlarm = activeAlarm!!,
            alarmSecondsRemaining = alarmSecondsRemaining,
            onOpenScanner = remember(viewModel) { { openScanner(viewModel) } },
            onFastForward = remember(viewModel) { { fastForwardEscalation(viewModel) } }
        )
    }

    // Render Multi-Modal Verification/Scanner Modal
    if (isScannerOpen && activeAlarm != null) {
        // onVerify passes on the verification type and the scanned or entered code; closing the
        // scanner brings the alarm dialog back while the alarm is still active.
        MultiVerificationScannerDialog(
            activeAlarm = activeAlarm!!,
            onCancelScan = remember(viewModel) { { closeScanner(viewModel) } },
            onVerify = remember(viewModel) { { type, code -> onVerificationPerformed(viewModel, type, code) } }
        )
    }


    // Render Verification result popups
    verificationDialogResult?.let { res ->
        VerificationResultDialog(
            res = res,
            onDismiss = remember(viewModel) { { clearVerificationResult(viewModel) } }
        )
    }

    // Render Escalation popups
    activeEscalationPopUp?.let { escalation ->
        EscalationPopUpDialog(
            escalation = escalation,
            onDismiss = remember(viewModel) { { dismissEscalationPopUp(viewModel) } },
            onCall = remember(context) { { phoneNumber -> showCallToast(context, phoneNumber) } }
        )
    }

    // Add patient dialog
    if (showAddPatientDialog) {
        // The current patient count is passed so the dialog can base its behaviour on how many
        // patients already exist.
        AddPatientDialog(
            currentPatientCount = patients.size,
            onDismiss = remember(viewModel) { { closeAddPatientDialog(viewModel) } },
            onAddPatient = remember(viewModel) { { name, age, relation, phone, conditions -> addNewPatient(viewModel, name, age, relation, phone, conditions) } }
        )
    }

    // Add Medication to Schedule Configuration
    if (showAddMedDialog) {
        // rxPrefill may be null, in which case the dialog gets no initial values.
        AddMedicationDialog(
            initial = rxPrefill,   // parsed prescription values, if any
            onDismiss = remember(viewModel) { { closeAddMedDialog(viewModel) } },
            onAddMedication = remember(viewModel) { { med -> addMedicationManually(viewModel, med) } }
        )
    }

    // Pairing approval — ask before granting a caregiver access to the patient
    if (pendingPairLink != null) {
        // Dismissing this dialog any way other than Accept goes through cancelPairSwitch, so the
        // pending link is dropped rather than left open.
        AlertDialog(
            onDismissRequest = remember(viewModel) { { cancelPairSwitch(viewModel) } },
            title = { Text("Caregiver pairing request") },
            text = {
                Text(
                    "A caregiver was invited to this patient's care. " +
                    "Only accept if this is a family member you invited.",
                    fontSize = 15.sp, lineHeight = 22.sp,
                )
            },
            confirmButton = {
                ConfirmPairSwitchButton(viewModel) { Text("Accept", fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold) }
            },
            dismissButton = { cancelPairSwitchButton(viewModel) },
        )
    }

    // Caregiver pairing QR for the current patient
    if (showPairingDialog && currentPatient != null) {
        // This retry counter lives only while this branch is composed. Closing the dialog discards
        // it, so reopening starts again at 0.
        val attemptRetry = remember { mutableStateOf(0) }
        val activeIdForQr = currentPatient?.id
        // The effect restarts when the viewed patient changes or when a retry bumps the counter.
        // Example: counter 0 → 1 cancels any running request and starts a new one.
        LaunchedEffect(activeIdForQr, attemptRetry.value) {
            // Cleared first so the dialog shows its loading state again on a retry or a patient
            // change, instead of the old QR.
            pairingPayload = null
            // A null result from the view model becomes an empty string, which keeps a failed
            // request apart from the null loading state.
            viewModel.createPairingPayload(currentPatient!!.id) { pairingPayload = it ?: "" }
        }
        PairingQrDialog(
            personName = currentPatient!!.name,
            payload = pairingPayload,
            onRetry = remember { { attemptRetry.value++ } },
            onDismiss = remember(viewModel) { { viewModel.closePairingDialog(); pairingPayload = null } },
        )
    }

    // Recovery-key flow: show the new recovery key, or ask for it when this install needs it.
    when (keyState) {
        // The when is exhaustive over KeyState. SHOW_RECOVERY shows the newly created key until
        // the user confirms it was saved, and NEED_RECOVERY asks for it and also offers logout.
        KeyState.SHOW_RECOVERY -> {
            RecoveryKeyDialog(
                recoveryKey = recoveryText,
                onSaved = remember(viewModel) { { confirmRecoverySavedClick(viewModel) } },
            )
        }
        KeyState.NEED_RECOVERY -> {
            EnterRecoveryKeyDialog(
                onSubmit = remember(viewModel) { { p -> submitRecoveryKeyAction(viewModel, p) } },
                onLogout = remember(viewModel) { { logoutClick(viewModel) } },
            )
        }
        KeyState.READY -> Unit // key available — no prompt
    }

    // Web portal viewer
    if (showWebPortalModal) {
        // The portal URL is read from RetrofitClient's current base URL each time this dialog
        // recomposes.
        WebPortalViewerDialog(
            statusMessage = webPortalStatusMessage,
            hasData = webPortalHasData,
            portalUrl = RetrofitClient.currentBaseUrl,
            onDismiss = remember(viewModel) { { closeWebPortalClick(viewModel) } }
        )
    }
    // This is the same dialog as in the signed-out branch, so a pending registration success shows
    // whether or not the auth gate returned early.
    registrationSuccessPatient?.let { p ->
        RegistrationSuccessDialog(
            patient = p,
            onDone = remember(viewModel) { { dismissRegistrationSuccessDialog(viewModel) } },
        )
    }


}

/** The sign-in screen, wired to the real handlers (shown signed out and as the auth sheet). */
@Composable
private fun MedConfirmAuthScreen(viewModel: MedConfirmViewModel) {
    // Each callback is remembered per view model with explicit parameter types, so AuthScreen gets
    // stable lambdas that forward straight to the matching helpers. The same wiring serves both
    // the signed-out screen and the auth sheet dialog.
    AuthScreen(
        onLoginWithEmail = remember(viewModel) { { email: String, password: String -> loginWithEmail(viewModel, email, password) } },
        onLoginWithPairingCode = remember(viewModel) { { c: String -> loginWithPairingCode(viewModel, c) } },
        onRequestResetCode = remember(viewModel) { { e: String -> requestResetCode(viewModel, e) } },
        onResetPassword = remember(viewModel) { { e: String, c: String, pw: String -> resetPassword(viewModel, e, c, pw) } },
        onRegisterCaregiverWithPatient = remember(viewModel) {
            { name: String, e: String, pw: String, nick: String, invite: String, forSelf: Boolean ->
                registerCaregiverWithPatient(viewModel, name, e, pw, nick, invite, forSelf)
            }
        },
    )
}
