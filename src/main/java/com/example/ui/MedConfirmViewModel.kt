/*
 * Holds the screen state for a medication-confirmation app and passes user actions to a
 * MedConfirmRepository. Most data flows (patients, medications, dose events, alarms, sync status)
 * come straight from the repository, while this class owns the local UI flags: app mode, caregiver
 * tab, dialogs, scanner, pending pair link and prescription-parsing state. A collector started in
 * init follows the active alarm and runs a one-second ticker that publishes the remaining seconds
 * and asks the repository to escalate when they reach zero. The login, registration, reset and
 * pairing calls run in viewModelScope and switch mode and tab only from the callbacks they pass to
 * the repository. Prescription photos go through on-device OCR and RxParser, and a chosen result
 * pre-fills the add-medication dialog.
 */
package com.example.ui

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.crypto.E2e
import com.example.data.DeviceSessionStore
import com.example.data.model.CaregiverContact
import com.example.data.model.DoseEvent
import com.example.data.model.Medication
import com.example.data.model.PatientProfile
import com.example.data.model.SubscriptionTier
import com.example.data.model.UserRole
import com.example.data.model.VerificationType
import com.example.data.repository.AuthState
import com.example.data.repository.BarcodeVerificationResult
import com.example.data.repository.MedConfirmRepository
import com.example.data.repository.loadAdminData
import com.example.data.repository.loginWithPairingCode
import com.example.data.repository.loginWithServer as loginWithServerFull
import com.example.data.repository.loginWithSetupCode
import com.example.data.repository.registerWithServer
import com.example.data.repository.requestResetCode as requestResetCodeFull
import com.example.data.repository.resetPassword as resetPasswordFull
import com.example.medconfirm.network.AdminOverview
import com.example.ocr.PrescriptionOcr
import com.example.ocr.RxCandidate
import com.example.ocr.RxParser

import java.util.UUID

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The repository defaults to a new instance, so every flow re-exposed below is shared with
 * whatever that instance writes to.
 */
class MedConfirmViewModel(
    private val repository: MedConfirmRepository = MedConfirmRepository()
) : ViewModel() {

    // App Overall Modes
    private val _currentMode = MutableStateFlow(AppMode.ELDERLY)
    /**
     * Starts in ELDERLY mode; login, registration, setup-code and logout paths switch it to
     * CAREGIVER, and pairing as the patient sets it back to ELDERLY.
     */
    val currentMode: StateFlow<AppMode> = _currentMode.asStateFlow()

    // Current tab selected inside the Caregiver dashboard
    private val _caregiverTab = MutableStateFlow(CaregiverTab.DASHBOARD)
    val caregiverTab: StateFlow<CaregiverTab> = _caregiverTab.asStateFlow()

    // Auth / State Flows
    val authState = repository.authState
    // Patient shown in the registration success dialog; null while the dialog is hidden.
    private val _registrationSuccessPatient = MutableStateFlow<PatientProfile?>(null)
    val registrationSuccessPatient: StateFlow<PatientProfile?> = _registrationSuccessPatient.asStateFlow()
    val userAccount = repository.userAccount
    val selfMode = repository.selfMode
    val patients = repository.patients
    val selectedPatientId = repository.selectedPatientId

    // Active selected patient object
    val currentPatient = combine(patients, selectedPatientId) { list, id ->
        list.find { it.id == id } ?: list.firstOrNull()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val medications = repository.medications
    val doseEvents = repository.doseEvents
    val activeAlarm = repository.activeAlarm
    val activeEscalationPopUp = repository.activeEscalationPopUp
    val caregivers = repository.caregivers
    val escalationAlerts = repository.escalationAlerts
    val subscriptionTier = repository.subscriptionTier
    val isSyncing = repository.isSyncing
    val keyState = repository.keyState
    val recoveryText = repository.recoveryText
    val lastSyncTimestamp = repository.lastSyncTimestamp
    val webPortalHasData = repository.webPortalHasData
    val webPortalStatusMessage = repository.webPortalStatusMessage
    val toastMessage = repository.latestToastMessage

    // Alarm active countdown timer
    private val _alarmSecondsRemaining = MutableStateFlow(900)
    /**
     * Holds 900 until a ticker first writes to it, and keeps its last value after the alarm
     * clears, since nothing resets it on cancel.
     */
    val alarmSecondsRemaining: StateFlow<Int> = _alarmSecondsRemaining.asStateFlow()

    /**
     * At most one ticker runs at a time: each start cancels the one before it.
     */
    private var countdownJob: Job? = null

    init {
        // Observe active alarm updates to start/stop countdown timer
        viewModelScope.launch {
            // Every new non-null alarm restarts the ticker from that alarm's own remaining time. A
            // null alarm stops ticking without escalating.
            activeAlarm.collect { alarm ->
                if (alarm != null) {
                    startCountdownTicker(alarm)
                } else {
                    countdownJob?.cancel()
                    countdownJob = null
                }
            }
        }
    }

    /**
     * Polls the captured alarm instead of decrementing a counter, so the display follows
     * getRemainingSeconds even if a delay runs late. Example: with 2 seconds left it publishes 2,
     * waits, publishes 1, waits, then publishes 0, calls triggerEscalation once and exits the
     * loop.
     */
    private fun startCountdownTicker(alarm: DoseEvent) {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            while (isActive) {
                val left = alarm.getRemainingSeconds()
                _alarmSecondsRemaining.value = left
                // Zero or negative ends the loop, so an alarm that is already overdue escalates on
                // the first pass without any delay.
                if (left <= 0) {
                    repository.triggerEscalation(alarm.id)
                    // Stop polling once escalation has been triggered
                    break
                }
                delay(1000L)
            }
        }
    }

    // DIALOG & SCANNER STATES
    private val _verificationDialogResult = MutableStateFlow<BarcodeVerificationResult?>(null)
    val verificationDialogResult: StateFlow<BarcodeVerificationResult?> = _verificationDialogResult.asStateFlow()

    private val _isScannerOpen = MutableStateFlow(false)
    val isScannerOpen: StateFlow<Boolean> = _isScannerOpen.asStateFlow()

    // PRESCRIPTION-OCR PARSING STATE
    private val _aiParsingState = MutableStateFlow<AiExtractionUiState>(AiExtractionUiState.Idle)
    val aiParsingState: StateFlow<AiExtractionUiState> = _aiParsingState.asStateFlow()

    val registeredUsers = repository.registeredUsers
    // Admin tab overview; null until loaded.
    private val _adminOverview = MutableStateFlow<AdminOverview?>(null)
    val adminOverview: StateFlow<AdminOverview?> = _adminOverview.asStateFlow()
    /**
     * Runs the repository's admin load and replaces the overview with whatever it returns,
     * including null.
     */
    fun loadAdminData() { viewModelScope.launch { _adminOverview.value = repository.loadAdminData() } }

    // Web Portal Dialog state
    private val _showWebPortalModal = MutableStateFlow(false)
    val showWebPortalModal: StateFlow<Boolean> = _showWebPortalModal.asStateFlow()

    private val _showAuthSheet = MutableStateFlow(false)
    val showAuthSheet: StateFlow<Boolean> = _showAuthSheet.asStateFlow()

    private val _showAddPatientDialog = MutableStateFlow(false)
    val showAddPatientDialog: StateFlow<Boolean> = _showAddPatientDialog.asStateFlow()

    private val _showAddMedDialog = MutableStateFlow(false)
    // Pre-fill from a scanned prescription (null = manual entry / not opened from scan yet)
    private val _rxPrefill = MutableStateFlow<RxCandidate?>(null)
    /**
     * Read by the add-medication dialog and cleared by closeAddMedDialog, so a later manual open
     * starts empty.
     */
    val rxPrefill: StateFlow<RxCandidate?> = _rxPrefill.asStateFlow()
    val showAddMedDialog: StateFlow<Boolean> = _showAddMedDialog.asStateFlow()

    private val _showPairingDialog = MutableStateFlow(false)
    val showPairingDialog: StateFlow<Boolean> = _showPairingDialog.asStateFlow()

    // Restore a saved device session.
    fun restoreDeviceSession() = repository.restoreDeviceSession()

    // Restore a saved caregiver session and land on the dashboard.
    fun restoreCaregiverSession() = repository.restoreCaregiverSession {
        // This callback is handed to the repository, so mode and tab change only if it calls back.
        _currentMode.value = AppMode.CAREGIVER
        _caregiverTab.value = CaregiverTab.DASHBOARD
    }

    fun confirmRecoverySaved() = repository.confirmRecoverySaved()
    fun submitRecoveryKey(text: String) = repository.submitRecoveryKey(text)
    fun createPairingPayload(patientId: String, onReady: (String?) -> Unit) =
        repository.createPairingPayload(patientId, onReady)

    /**
     * Plain setters with no checks; any mode or tab may be set from any state.
     */
    fun setMode(mode: AppMode) {
        _currentMode.value = mode
    }

    fun setCaregiverTab(tab: CaregiverTab) {
        _caregiverTab.value = tab
    }

    fun openScanner() { _isScannerOpen.value = true }
    fun closeScanner() { _isScannerOpen.value = false }

    fun clearVerificationResult() {
        _verificationDialogResult.value = null
    }

    fun clearToast() {
        repository.clearToast()
    }

    fun dismissEscalationPopUp() {
        repository.dismissEscalationPopUp()
    }

    fun openAuthSheet() { _showAuthSheet.value = true }
    fun closeAuthSheet() { _showAuthSheet.value = false }

    /**
     * Whether the dialog opens depends on the repository's canAddPatient check at the moment of
     * the call.
     */
    fun openAddPatientDialog() {
        if (repository.canAddPatient()) {
            _showAddPatientDialog.value = true
        } else {
            // Patient limit reached: hand the request to the repository with empty details.
            repository.addNewPatient("", 0, "", "", emptyList())
        }
    }
    fun closeAddPatientDialog() { _showAddPatientDialog.value = false }

    fun openAddMedDialog() { _showAddMedDialog.value = true }
    /**
     * The prefill is cleared together with the visibility flag, so a scanned entry cannot leak
     * into the next dialog.
     */
    fun closeAddMedDialog() { _showAddMedDialog.value = false; _rxPrefill.value = null }

    fun openPairingDialog() { _showPairingDialog.value = true }
    fun closePairingDialog() { _showPairingDialog.value = false }

    fun openWebPortal() { _showWebPortalModal.value = true }
    fun closeWebPortal() { _showWebPortalModal.value = false }
    // Login opens the caregiver screens; admins land on the admin tab.
    fun loginWithEmail(email: String, password: String) {
        // The auth sheet is closed only inside the success callback, so it stays open unless the
        // repository invokes that callback.
        viewModelScope.launch { repository.loginWithServerFull(email, password) { account ->
            _showAuthSheet.value = false
            _currentMode.value = AppMode.CAREGIVER
            _caregiverTab.value =
                if (account.isAdmin) CaregiverTab.ADMIN else CaregiverTab.DASHBOARD
        } }
    }

    // Forgot password — request a reset code for the given email.
    fun requestResetCode(email: String) { viewModelScope.launch { requestResetCodeFull(email, repository) } }

    // Forgot password — reset with the code, then open the caregiver screens on success.
    fun resetPassword(email: String, code: String, newPassword: String) {
        viewModelScope.launch { resetPasswordFull(email, code, newPassword, repository) { account ->
            _showAuthSheet.value = false
            _currentMode.value = AppMode.CAREGIVER
            _caregiverTab.value =
                if (account.isAdmin) CaregiverTab.ADMIN else CaregiverTab.DASHBOARD
        } }
    }

    // QR / deep link — never hijack an existing session. Already logged in = ask before switch.
    private val _pendingPairLink = MutableStateFlow<String?>(null)
    val pendingPairLink: StateFlow<String?> = _pendingPairLink.asStateFlow()

    /**
     * Counts as logged in when auth is AUTHENTICATED or when either stored device or caregiver
     * token exists. A logged-out device pairs at once; otherwise the link is parked in
     * pendingPairLink for the UI to confirm or cancel.
     */
    fun pairFromLink(link: String) {
        val loggedIn = authState.value == AuthState.AUTHENTICATED ||
            DeviceSessionStore.token() != null ||
            DeviceSessionStore.caregiverToken() != null
        if (!loggedIn) { loginWithPairingCode(link); return }
        _pendingPairLink.value = link
    }

    fun confirmPairSwitch() {
        // With no parked link this does nothing. Clearing it before logout means a second tap
        // cannot run the switch twice.
        val link = _pendingPairLink.value ?: return
        _pendingPairLink.value = null
        // Logout runs first so the pairing login starts without the old session; logout also
        // resets mode and tab, and the pairing callback then changes them again.
        logout()
        loginWithPairingCode(link)
    }

    fun cancelPairSwitch() { _pendingPairLink.value = null }

    // Setup codes sign in as caregiver; any other code pairs this device as the patient.
    fun loginWithPairingCode(code: String) {
        // A setup code is tried first. Only when that parse returns null is the same text tried as
        // a pairing code.
        val setup = E2e.parseSetup(code)
        if (setup != null) {
            viewModelScope.launch { repository.loginWithSetupCode(setup) { _ ->
                _showAuthSheet.value = false
                _currentMode.value = AppMode.CAREGIVER
                _caregiverTab.value = CaregiverTab.DASHBOARD
            } }
        } else {
            // When neither parse succeeds, a toast is posted and nothing launches; postToast runs
            // as the return value of this Unit function.
            val pairing = E2e.parsePairing(code)
                ?: return repository.postToast("ეს QR კოდი არასწორია. გამოიყენეთ ნუნუს დაწყვილების კოდი")
            viewModelScope.launch { repository.loginWithPairingCode(pairing) { _ ->
                _showAuthSheet.value = false
                // Pairing as the patient switches to ELDERLY but leaves the caregiver tab as it
                // was.
                _currentMode.value = AppMode.ELDERLY
            } }
        }
    }
    fun registerCaregiverWithPatient(caregiverName: String, email: String, password: String, patientNickname: String, inviteCode: String, forSelf: Boolean = false) {
        // The isAdmin check picks the starting tab; setting the new patient shows the success
        // dialog, which is dismissed through dismissRegistrationSuccessDialog.
        viewModelScope.launch { registerWithServer(email, password, caregiverName, inviteCode, repository, forSelf, patientNickname) { account, patient ->
            _showAuthSheet.value = false
            _currentMode.value = AppMode.CAREGIVER
            _caregiverTab.value = if (account.isAdmin) CaregiverTab.ADMIN else CaregiverTab.DASHBOARD
            _registrationSuccessPatient.value = patient
        } }
    }

    // Acknowledge the success popup -> chain into the first "Add Medication" flow.
    fun dismissRegistrationSuccessDialog() {
        _registrationSuccessPatient.value = null
        // Accounts with the ELDERLY role close the dialog without being led into adding a
        // medication.
        if (userAccount.value.role != UserRole.ELDERLY) _showAddMedDialog.value = true
    }

    fun logout() {
        repository.logout()
        // After logout the app lands on the caregiver dashboard instead of the elderly screen.
        _currentMode.value = AppMode.CAREGIVER
        _caregiverTab.value = CaregiverTab.DASHBOARD
    }

    fun syncWithServer() {
        // Manual sync asks for a toast, unlike any sync the repository starts on its own.
        repository.syncWithServer(showToast = true)
    }

    fun selectPatient(patientId: String) {
        repository.selectPatient(patientId)
    }

    fun addNewPatient(name: String, age: Int, relation: String, emergencyPhone: String, conditions: List<String>) {
        repository.addNewPatient(name, age, relation, emergencyPhone, conditions)
    }

    fun pairWithCode(code: String) {
        repository.pairWithCode(code)
    }

    fun addMedicationManually(med: Medication) {
        repository.addMedication(med)
    }

    /**
     * Reacts when the alarm system fires for a scheduled dose time string.
     */
    fun onAlarmFired(time: String): Boolean {
        // Returns the repository's answer unchanged, so callers learn whether the time string
        // triggered anything.
        return repository.triggerAlarmsForTime(time)
    }

    /**
     * Allows user to trigger an active dose alarm manually.
     */
    fun triggerAlarm(doseId: String) {
        repository.triggerAlarm(doseId)
    }

    /**
     * Fast-forwards the escalation countdown to trigger immediate escalations (for testing).
     */
    fun fastForwardEscalationForTesting() {
        // With no active alarm this returns at once; otherwise escalation runs without waiting for
        // the ticker to reach zero.
        val alarm = activeAlarm.value ?: return
        // Force trigger escalation directly
        repository.triggerEscalation(alarm.id)
    }

    /**
     * Physical or simulated reading matching step.
     */
    fun onVerificationPerformed(type: VerificationType, scannedCode: String) {
        // The scanner is closed on both paths, so a scan that arrives without an active alarm
        // still dismisses it without a result dialog.
        val alarm = activeAlarm.value ?: run {
            // Close scanner if open but no active alarm is running
            _isScannerOpen.value = false
            return
        }
        // Verification always targets the active alarm's id; the result is stored for the dialog
        // until clearVerificationResult sets it back to null.
        val result = repository.verifyDoseItem(alarm.id, type, scannedCode)
        _verificationDialogResult.value = result
        _isScannerOpen.value = false
    }

    fun onBarcodeScanned(barcode: String) {
        // A barcode scan is checked as BARCODE verification against the active alarm, the same way
        // as any other verification.
        onVerificationPerformed(VerificationType.BARCODE, barcode)
    }

    fun refillStock(medId: String, pillsToAdd: Int) {
        repository.refillStock(medId, pillsToAdd)
    }

    fun addCaregiver(name: String, relation: String, phone: String) {
        // Each caregiver gets a fresh random UUID as its id; the three flag arguments are always
        // false, true, true.
        val cg = CaregiverContact(
            UUID.randomUUID().toString(),
            name,
            relation,
            phone,
            false,
            true,
            true
        )
        repository.addCaregiver(cg)
    }

    fun removeCaregiver(id: String) {
        repository.removeCaregiver(id)
    }

    fun setSubscriptionTier(tier: SubscriptionTier) {
        repository.setSubscriptionTier(tier)
    }

    /**
     * Prescription photo -> OCR text -> RxParser. The parsed candidates are offered
     * for pre-filling the add-medication dialog; otherwise a failure message is shown.
     */
    fun scanPrescriptionImage(context: Context, uri: Uri) {
        viewModelScope.launch {
            // Parsing goes Idle, then Loading, then Failed or Found; useRxCandidate and
            // resetAiExtraction return it to Idle.
            _aiParsingState.value = AiExtractionUiState.Loading("ფოტოს ტექსტი ტელეფონზე იკითხება...")
            val text = try {
                // Passes the application context, not the caller's context, into the OCR call that
                // runs in viewModelScope.
                PrescriptionOcr.readText(context.applicationContext, uri)
            } catch (e: Exception) {
                // An OCR exception is logged and then handled like a null result, so the user sees
                // the same failure message either way.
                Log.e("MedConfirm", "prescription OCR failed", e); null
            }
            if (text == null) {
                _aiParsingState.value = AiExtractionUiState.Failed("ფოტოს წაკითხვა ვერ მოხერხდა. სცადეთ უფრო მკაფიო ფოტო.")
                return@launch
            }
            // Text that was read but yields no candidates becomes a separate failure message; any
            // non-empty list is offered as Found.
            val items = RxParser.parse(text)
            _aiParsingState.value = if (items.isEmpty()) {
                AiExtractionUiState.Failed(
                    "ლათინური ასოებით დაწერილი წამლის სახელი და დოზა (მაგ. Cardiomagnyl 75 mg) " +
                        "ვერ ვიპოვე. ქართულ ასოებს სკანერი ვერ კითხულობს. წამალი დაამატეთ ხელით."
                )
            } else AiExtractionUiState.Found(items)
        }
    }

    /** Open the add-medication dialog pre-filled from a scanned prescription entry. */
    fun useRxCandidate(c: RxCandidate) {
        // Setting the prefill before opening the dialog means it already has the candidate when it
        // appears; resetting to Idle hides the parse results.
        _rxPrefill.value = c
        _aiParsingState.value = AiExtractionUiState.Idle
        _showAddMedDialog.value = true
    }

    fun resetAiExtraction() {
        _aiParsingState.value = AiExtractionUiState.Idle
    }
}
