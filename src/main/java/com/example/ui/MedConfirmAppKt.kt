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

@Composable
fun MedConfirmApp(viewModel: MedConfirmViewModel = viewModel()) {
    val context = LocalContext.current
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
    // Any choice, Download included, hides the prompt only for as long as this remembered state
    // lives.
    var updateDismissed by remember { mutableStateOf(false) }
    // The check runs once each time this composable enters composition. remember does not outlive
    // activity recreation, so a rotation checks again.
    LaunchedEffect(Unit) { availableUpdate = UpdateChecker.check(context) }
    // Copying the delegated state into a local val lets the null check below smart-cast it for use
    // inside the dialog lambdas.
    val offeredUpdate = availableUpdate
    // Never prompt while an alarm is up.
    if (offeredUpdate != null && !updateDismissed && activeAlarm == null) {
        // This dialog is composed before the auth gate, so it can also appear over the sign-in
        // screen.
        AlertDialog(
            onDismissRequest = { updateDismissed = true },
            title = { Text("Update available — v${offeredUpdate.version}") },
            text = {
                Text(
                    if (offeredUpdate.changelog.isNotBlank()) offeredUpdate.changelog
                    else "A newer, sigstore+SLSA-verified build is ready to download.",
                )
            },
            confirmButton = {
                TextButton(onClick = { UpdateChecker.install(context, offeredUpdate); updateDismissed = true }) {
                    Text("Download")
                }
            },
            dismissButton = {
                TextButton(onClick = { updateDismissed = true }) { Text("Later") }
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

    // Clearing after showing lets a later message with the same text change the key again and
    // rerun this effect.
    LaunchedEffect(toastMessage) {
        toastMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            viewModel.clearToast()
        }
    }

    // Gate the whole UI behind auth until the user has signed in or created an account.
    if (authState == AuthState.UNAUTHENTICATED) {
        // Every callback passes empty success and error handlers. The screen leaves this branch
        // only when authState changes.
        AuthScreen(
            onCredentials = remember(viewModel) {
                { email: String, password: String ->
                    viewModel.login(email, password, onSuccess = {}, onError = {})
                }
            },
            onEmailStep = remember(viewModel) { { e: String -> viewModel.emailStep(e, onDone = {}, onError = {}) } },
            onCodeStep = remember(viewModel) { { c: String -> viewModel.codeStep(c, onDone = {}, onError = {}) } },
            onProfileStep = remember(viewModel) { { pw: String, f: String, l: String -> viewModel.profileStep(pw, f, l, onDone = {}, onError = {}) } },
            onConfirmStep = remember(viewModel) {
                { p: String, addr: String, city: String, state: String, zip: String, consent: Boolean ->
                    viewModel.confirmStep(p, addr, city, state, zip, consent, onSuccess = {}, onError = {})
                }
            },
        )
        // Show the registration success dialog while one is pending.
        registrationSuccessPatient?.let { p ->
            RegistrationSuccessDialog(
                patient = p,
                onDone = remember(viewModel) { { viewModel.dismissRegistrationSuccess() } },
            )
        }
        // Nothing below composes while signed out. That covers the scaffold, alarms, pairing,
        // recovery-key and update-free dialogs.
        return
    }

    // Back in the caregiver portal steps the tab history on non-Dashboard tabs;
    // everywhere else it falls through to the default behaviour.
    val portalBackActive = currentMode == AppMode.CAREGIVER &&
        caregiverTab != CaregiverTab.DASHBOARD
    // Back is intercepted only on non-Dashboard caregiver tabs. On the Dashboard and in patient
    // mode it goes to the default handler.
    BackHandler(enabled = portalBackActive, onBack = remember(viewModel) { { viewModel.caregiverTabBack() } })

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = MedTheme.c.bg,
        topBar = {
            if (currentMode == AppMode.CAREGIVER) {
                CaregiverHeader(
                    userAccount = userAccount,
                    currentPatient = currentPatient,
                    selfMode = selfMode,
                    onLogout = remember(viewModel) { { viewModel.logout() } },
                    isRefreshing = isSyncing,
                    onRefreshClick = remember(viewModel) { {
                        // This runs at click time, so the suffix reflects whether an account is
                        // signed in when the user taps refresh.
                        val syncSuffix = if (userAccount != null) "" else " on this device"
                        viewModel.syncSchedule(
                            onSuccess = { syncedMsg ->
                                val head = Regex("Synced\\s+(\\d+)").find(syncedMsg)?.groupValues?.get(1) ?: "0"
                                viewModel.showToast("Synced $head schedules from Health Connect$syncSuffix")
                            },
                            onError = { errMsg -> viewModel.showToast("Sync failed$syncSuffix: $errMsg") }
                        )
                    } }
                )
            }
        },
        bottomBar = {
            if (currentMode == AppMode.CAREGIVER) {
                CaregiverBottomNav(
                    selectedTab = caregiverTab,
                    onTabSelected = remember(viewModel) { { tab -> viewModel.setCaregiverTab(tab) } },
                    webPortalHasData = medications.isNotEmpty(),
                    isSignedIn = userAccount != null || selfMode
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        // When signed in, switch into caregiver mode.
        LaunchedEffect(patients, currentMode) {
            // This only ever switches into caregiver mode, never out. It needs a signed-in
            // account, so selfMode alone does not trigger it. userAccount is not a key, so it is
            // read only when patients or the mode change.
            if (patients.isNotEmpty() && currentMode != AppMode.CAREGIVER && userAccount != null) {
                viewModel.setMode(AppMode.CAREGIVER)
            }
        }
        // Render whichever mode is active
        if (currentMode == AppMode.CAREGIVER) {
            // Render the caregiver dashboards
                when (caregiverTab) {
                    CaregiverTab.DASHBOARD -> {
                        DashboardPane(
                            currentPatient = currentPatient,
                            patients = patients,
                            medications = medications,
                            doseEvents = doseEvents,
                            escalationAlerts = escalationAlerts,
                            subscriptionTier = subscriptionTier,
                            onSubscriptionTierChange = viewModel::setSubscriptionTier,
                            isSignedIn = userAccount != null || selfMode,
                            aiParsingState = aiParsingState,
                            viewModel = viewModel,
                            onPatientChange = viewModel::setPatient
                        )
                    }
                    CaregiverTab.PATIENTS -> {
                        PatientsPane(
                            currentPatient = currentPatient,
                            patients = patients,
                            onPatientSelect = viewModel::setPatient,
                            webPortalHasData = webPortalHasData,
                            isSignedIn = userAccount != null || selfMode,
                            onOpenWebPortal = viewModel::openWebPortal,
                            onAddPatientClick = viewModel::openAddPatientDialog,
                            onEditPatientProfile = viewModel::updatePatientProfile,
                            subscriptionTier = subscriptionTier,
                            activeProfileFreeQuota = patients.firstOrNull()?.freeWeeklyQuota,
                            onUpgradeClick = { viewModel.setCaregiverTab(CaregiverTab.SUBSCRIPTION) },
                            onGeneratePairingQR = remember { {
                                if (currentPatient != null) {
                                    // Clearing the payload before opening keeps a QR generated for
                                    // an earlier patient from flashing up before the new one
                                    // arrives.
                                    pairingPayload = null
                                    viewModel.openPairingDialog()
                                }
                            } },
                        )
                    }
                    CaregiverTab.MEDICATIONS -> {
                        MedicationsPane(
                            currentPatient = currentPatient,
                            medications = medications,
                            onToggleActive = viewModel::toggleMedActive,
                            onDeleteMedication = viewModel::deleteMedication,
                            onInitiateSOS = viewModel::initiateSOS,
                            onAiParseRequested = viewModel::parseScheduleImage,
                            onAddMedClick = remember { { viewModel.openAddMedDialog() } },
                            isBluetoothConnected = subscriptionTier.let { it == "PRO" || it == "ANCHOR_ELITE" } && doseEvents.any { it.scanMethod == "Bluetooth" },
                            onPatientChange = viewModel::setPatient,
                            patients = patients
                        )
                    }
                    CaregiverTab.LOGS -> {
                        LogsPane(
                            currentPatient = currentPatient,
                            doseEvents = doseEvents,
                            escalationAlerts = escalationAlerts,
                            subscriptionTier = subscriptionTier,
                            onOpenUpgrade = { viewModel.setCaregiverTab(CaregiverTab.SUBSCRIPTION) },
                        )
                    }
                    CaregiverTab.SUBSCRIPTION -> {
                        SubscriptionPane(
                            caregivers = caregivers,
                            onAddCaregiverClick = viewModel::openCaregiverAddModal,
                            subscriptionTier = subscriptionTier,
                            onSubscriptionTierChange = viewModel::setSubscriptionTier,
                            currentPatient = currentPatient
                        )
                    }
                }
            } else {
                // Render the patient view
                PatientModePane(
                    hasBluetoothEnabled = subscriptionTier.let { it == "PRO" || it == "ANCHOR_ELITE" },
                    medications = medications,
                    currentPatient = currentPatient ?: patients.firstOrNull()
                )
            }
    }

    // Render the active alarm
    if (activeAlarm != null && !isScannerOpen) {
        // The alarm dialog and the scanner are mutually exclusive. Opening the scanner hides the
        // alarm, and the scanner shows only while an alarm exists, so clearing the alarm removes
        // both.
        ActiveAlarmFullscreenDialog(
            activeAlarm = activeAlarm!!,
            alarmSecondsRemaining = alarmSecondsRemaining,
            onTapAnywhere = remember(viewModel) { { viewModel.completeQuickTap() } },
            onCancel = remember(viewModel) { { viewModel.cancelAlarm() } }
        )
    }

    // Render Multi-Modal Verification/Scanner Modal
    if (isScannerOpen && activeAlarm != null) {
        // activeAlarm is also required here, so a scanner left open after the alarm clears is not
        // composed.
        MultiVerificationScannerDialog(
            activeAlarm = activeAlarm!!,
            onCancelScan = remember(viewModel) { { viewModel.closeScanner() } },
            onVerify = remember(viewModel) { { type, code -> viewModel.completeVerification(type, code) } }
        )
    }


    // Render Verification result popups
    verificationDialogResult?.let { res ->
        VerificationResultDialog(
            res = res,
            onDismiss = remember(viewModel) { { viewModel.dismissVerificationResult() } }
        )
    }

    // Render Escalation popups
    activeEscalationPopUp?.let { escalation ->
        EscalationPopUpDialog(
            escalation = escalation,
            onDismiss = remember(viewModel) { { viewModel.dismissEscalationPopUp() } },
            onSendSms = remember(context) { { phoneNumber -> sendLiveSms(context, phoneNumber) } }
        )
    }

    // Add patient dialog
    if (showAddPatientDialog) {
        AddPatientDialog(
            onDismiss = remember(viewModel) { { viewModel.closeAddPatientDialog() } },
            onSavePatient = remember(viewModel) { { name, age, condition, emoji, caregiverPhone -> viewModel.addPatient(name, age, condition, emoji, caregiverPhone) } }
        )
    }

    // Add Medication to Schedule Configuration
    if (showAddMedDialog) {
        AddMedicationDialog(
            prefill = rxPrefill,   // parsed prescription values, if any
            onDismiss = remember(viewModel) { { viewModel.closeAddMedDialog() } },
            onSaveMedication = remember(viewModel) { { med -> viewModel.addMedication(med) } }
        )
    }

    // Pairing approval — ask before granting a caregiver access to the patient
    if (pendingPairLink != null) {
        // Tapping outside or pressing back counts as a denial, the same as the Deny button.
        AlertDialog(
            onDismissRequest = remember(viewModel) { { viewModel.denyPairing() } },
            title = { Text("Caregiver pairing request") },
            text = {
                Text(
                    "A caregiver was invited to this patient's care. " +
                    "Only accept if this is a family member you invited.",
                    fontSize = 15.sp, lineHeight = 22.sp,
                )
            },
            confirmButton = {
                androidx.compose.material3.Button(
                    onClick = { viewModel.approvePairing { ok, m -> viewModel.showToast(m) } },
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                        containerColor = MedTheme.c.cyan, contentColor = MedTheme.c.bg),
                ) { Text("Accept", fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold) }
            },
            dismissButton = {
                androidx.compose.material3.OutlinedButton(
                    onClick = { viewModel.denyPairing() }) { Text("Deny") }
            },
        )
    }

    // Caregiver pairing QR for the current patient
    if (showPairingDialog && currentPatient != null) {
        // This counter is remembered inside the if, so it is dropped when the dialog closes and
        // starts again at 0 on the next open.
        val attemptRetry = remember { mutableStateOf(0) }
        // Reading the id into a key lets the effect below restart when the viewed patient changes
        // while the dialog stays open.
        val activeIdForQr = currentPatient?.id
        // This effect is keyed on the patient id and the retry counter. Changing patient or
        // pressing retry cancels the running request and asks for a fresh payload.
        LaunchedEffect(activeIdForQr, attemptRetry.value) {
            pairingPayload = null
            // A null payload is stored as an empty string, so pairingPayload stays null only until
            // the callback answers. The reset just above puts the dialog back into its waiting
            // state on every rerun.
            viewModel.createPairingPayload(currentPatient!!.id) { pairingPayload = it ?: "" }
        }
        PairingQrDialog(
            patientName = currentPatient!!.name,
            payload = pairingPayload,
            onRetry = remember { { attemptRetry.value++ } },
            onDismiss = remember(viewModel) { { viewModel.closePairingDialog(); pairingPayload = null } },
        )
    }

    // Recovery-key flow: show the new recovery key, or ask for it when this install needs it.
    when (keyState) {
        // KeyState is matched exhaustively. Adding a value to it requires a new branch here.
        KeyState.SHOW_RECOVERY -> {
            RecoveryKeyDialog(
                recoveryText = recoveryText,
                onAcknowledge = remember(viewModel) { { viewModel.acknowledgeRecovery() } },
            )
        }
        KeyState.NEED_RECOVERY -> {
            EnterRecoveryKeyDialog(
                onSubmit = remember(viewModel) { { p -> viewModel.recoverKey(p) } },
                onCancel = remember(viewModel) { { viewModel.cancelRecovery() } },
            )
        }
        KeyState.READY -> Unit // key available — no prompt
    }

    // Web portal viewer
    if (showWebPortalModal) {
        WebPortalViewerDialog(
            onDismiss = remember(viewModel) { { viewModel.closeWebPortal() } }
        )
    }
    // The same dialog is shown here for when registrationSuccessPatient is still set after
    // sign-in. The early return above ensures only one of the two call sites composes at a time.
    registrationSuccessPatient?.let { p ->
        RegistrationSuccessDialog(
            patient = p,
            onDone = remember(viewModel) { { viewModel.dismissRegistrationSuccess() } },
        )
    }


}
