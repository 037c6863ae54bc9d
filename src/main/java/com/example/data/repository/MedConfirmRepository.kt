/*
 * Holds the app's state as StateFlows and runs sign-in, encrypted sync, device pairing, dose
 * alarms and barcode-confirmed intake for a caregiver account or a paired patient device. For
 * caregivers, e2eSync feeds applyCaregiverData, which opens the account blob with the master key
 * to get per-patient keys, decrypts each patient and its device events, and passes them to
 * applyServerData to rebuild patients, medications and today's doses. Local edits go back through
 * schedulePush, a debounced pushAll. A patient device holds one patient key from pairing, loads
 * data through applyDevicePayload and reports doses as encrypted events through a persisted
 * pending queue.
 */
package com.example.data.repository

import android.util.Log
import com.example.crypto.E2e
import com.example.data.DeviceSessionStore
import com.example.data.model.CaregiverContact
import com.example.data.model.CourseType
import com.example.data.model.DoseEvent
import com.example.data.model.DoseStatus
import com.example.data.model.EscalationAlert
import com.example.data.model.Medication
import com.example.data.model.MultiObjectPricing
import com.example.data.model.PatientProfile
import com.example.data.model.SubscriptionTier
import com.example.data.model.UserAccount
import com.example.data.model.UserRole
import com.example.data.model.VerificationType
import com.example.medconfirm.network.E2eSyncResponse
import com.example.medconfirm.network.EventBody
import com.example.medconfirm.network.HashBody
import com.example.data.repository.refreshPricing as refreshPricingFromServer
import com.example.medconfirm.network.RetrofitClient
import com.example.medconfirm.network.SyncDose
import com.example.medconfirm.network.SyncMedication
import com.example.medconfirm.network.SyncPatient
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MedConfirmRepository {
    /**
     * Every coroutine launched here starts on the main dispatcher. SupervisorJob keeps one failed
     * child from cancelling the others, and the empty handler discards any exception a coroutine
     * does not catch itself, so each launch below wraps its work in try/catch to turn failures
     * into toasts.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main + CoroutineExceptionHandler { _, _ -> })

    // ---------------------------------------------------------
    // AUTHENTICATION & USER ACCOUNT STATE
    // ---------------------------------------------------------
    internal val _authState = MutableStateFlow(AuthState.UNAUTHENTICATED)
    /**
     * The underscore flows are internal, so other code in the module can write them directly; the
     * UI reads the read-only views, which mirror the same value.
     */
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    /**
     * Empty caregiver account shown before any sign-in. Logout writes this same value back, and
     * each caregiver sign-in path replaces it through accountFromServer.
     */
    internal val _userAccount = MutableStateFlow(UserAccount("", "", UserRole.CAREGIVER, ""))
    val userAccount: StateFlow<UserAccount> = _userAccount.asStateFlow()

    internal val _registeredUsers = MutableStateFlow<List<UserAccount>>(emptyList())
    val registeredUsers: StateFlow<List<UserAccount>> = _registeredUsers.asStateFlow()

    // Self-care mode: the caregiver is also the patient, doses are
    // confirmed on this device and the counters update here.
    private val _selfMode = MutableStateFlow(DeviceSessionStore.selfMode())
    /**
     * Starts from the value kept in DeviceSessionStore. setSelfMode writes both places, while
     * loginWithServer and restoreCaregiverSession only reload this flow from the store.
     */
    val selfMode: StateFlow<Boolean> = _selfMode.asStateFlow()
    internal fun setSelfMode(on: Boolean) {
        _selfMode.value = on
        DeviceSessionStore.saveSelfMode(on)
    }

    /** Day-scoped key for a self-taken dose (recurring, unlike e2e event ids). */
    private fun selfKey(medId: String, time: String, ms: Long = System.currentTimeMillis()): String {
        // The day uses the device's default time zone and US locale digits, giving keys of the
        // form yyyyMMdd|medId|time. applyServerData looks up today's key, so a self-taken mark
        // stops matching after local midnight and the dose shows as pending again.
        val day = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(java.util.Date(ms))
        return "$day|$medId|$time"
    }

    // ---------------------------------------------------------
    // MULTI-OBJECT & MEDICAL STATE
    // ---------------------------------------------------------
    internal val _patients = MutableStateFlow<List<PatientProfile>>(emptyList())
    val patients: StateFlow<List<PatientProfile>> = _patients.asStateFlow()

    /**
     * An empty string means nothing is selected; applyServerData picks the first patient whenever
     * the current id is not in the list.
     */
    internal val _selectedPatientId = MutableStateFlow("")
    val selectedPatientId: StateFlow<String> = _selectedPatientId.asStateFlow()

    /**
     * These two hold data for every patient; the public medications and doseEvents flows filter
     * them down to the selected patient, and the actions below write here.
     */
    internal val _medications = MutableStateFlow<List<Medication>>(emptyList())
    internal val _doseEvents = MutableStateFlow<List<DoseEvent>>(emptyList())

    // Препарат без patientId принадлежит первому пациенту в списке.
    private fun belongsTo(med: Medication, patientId: String): Boolean =
        med.patientId == patientId ||
            (med.patientId.isBlank() && _patients.value.firstOrNull()?.id == patientId)

    // Only the selected patient's data is exposed.
    val medications: StateFlow<List<Medication>> = combine(_medications, _selectedPatientId, _patients) { list, pid, _ ->
        list.filter { belongsTo(it, pid) }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())

    // Доза принадлежит препарату, препарат — пациенту: строго по medicationId.
    val doseEvents: StateFlow<List<DoseEvent>> = combine(_doseEvents, _medications, _selectedPatientId) { doses, meds, pid ->
        val patientMedIds = meds.filter { belongsTo(it, pid) }.map { it.id }.toSet()
        // Doses are tied to patients only through their medication. For example, with patients A
        // (first in the list) and B, a medication with a blank patientId counts as A's, so its
        // doses appear only while A is selected. Eager sharing keeps value current even with no
        // collector.
        doses.filter { it.medicationId in patientMedIds }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())

    /**
     * Starts READY. syncCaregiverE2e moves it to SHOW_RECOVERY after creating a new master key,
     * and to NEED_RECOVERY when the stored key cannot open the server account.
     */
    internal val _keyState = MutableStateFlow(KeyState.READY)
    val keyState: StateFlow<KeyState> = _keyState.asStateFlow()

    /**
     * Recovery text for a newly created master key; confirmRecoverySaved and logout clear it.
     */
    internal val _recoveryText = MutableStateFlow("")
    val recoveryText: StateFlow<String> = _recoveryText.asStateFlow()

    // ---------------------------------------------------------
    // ALARM, SYNC & ESCALATION STATE
    // ---------------------------------------------------------
    private val _activeAlarm = MutableStateFlow<DoseEvent?>(null)
    /**
     * The dose on the alarm screen. After a confirmation or escalation it moves to the next
     * ALARMING dose in list order, or to null when none is left.
     */
    val activeAlarm: StateFlow<DoseEvent?> = _activeAlarm.asStateFlow()
    /**
     * Set by triggerEscalation except on patient devices; only dismissEscalationPopUp clears it,
     * and logout does not.
     */
    private val _activeEscalationPopUp = MutableStateFlow<EscalationAlert?>(null)
    val activeEscalationPopUp: StateFlow<EscalationAlert?> = _activeEscalationPopUp.asStateFlow()

    /**
     * Kept only in memory; triggerEscalation takes the primary contact from this list, or the
     * first entry when none is primary.
     */
    private val _caregivers = MutableStateFlow<List<CaregiverContact>>(emptyList())
    val caregivers: StateFlow<List<CaregiverContact>> = _caregivers.asStateFlow()

    private val _escalationAlerts = MutableStateFlow<List<EscalationAlert>>(emptyList())
    val escalationAlerts: StateFlow<List<EscalationAlert>> = _escalationAlerts.asStateFlow()

    /**
     * Written only by setSubscriptionTier and not persisted by this class.
     */
    private val _subscriptionTier = MutableStateFlow(SubscriptionTier.PREMIUM_CARE)
    val subscriptionTier: StateFlow<SubscriptionTier> = _subscriptionTier.asStateFlow()

    /**
     * True while a syncWithServer coroutine runs; its finally block resets it even when the
     * request throws.
     */
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    /**
     * Starts at construction time and advances after a successful pushAll, device sync, caregiver
     * sync or recovery-key apply.
     */
    private val _lastSyncTimestamp = MutableStateFlow(System.currentTimeMillis())
    val lastSyncTimestamp: StateFlow<Long> = _lastSyncTimestamp.asStateFlow()

    // ---------------------------------------------------------
    // SERVER CONNECTIVITY STATE
    // ---------------------------------------------------------
    private val _webPortalHasData = MutableStateFlow(true)
    /**
     * Assumed true until checkNodeServerStatus reads a successful status reply.
     */
    val webPortalHasData: StateFlow<Boolean> = _webPortalHasData.asStateFlow()

    /**
     * Null hides the status line; checkNodeServerStatus sets it to null on any exception while
     * calling the server.
     */
    private val _webPortalStatusMessage = MutableStateFlow<String?>("სტატუსი: მონაცემები სინქრონიზებულია ვებპორტალიდან ✅")
    val webPortalStatusMessage: StateFlow<String?> = _webPortalStatusMessage.asStateFlow()

    // Toast messages for the UI
    internal val _latestToastMessage = MutableStateFlow<String?>(null)
    val latestToastMessage: StateFlow<String?> = _latestToastMessage.asStateFlow()

    // ---------------------------------------------------------
    // ACTIONS: AUTHENTICATION & ROLE SWAPPING
    // ---------------------------------------------------------

    fun postToast(message: String) {
        _latestToastMessage.value = message
    }

    fun clearToast() {
        _latestToastMessage.value = null
    }

    fun dismissEscalationPopUp() {
        _activeEscalationPopUp.value = null
    }

    // ====================================================================
    // SERVER AUTH & STATUS CHECK
    // ====================================================================

    private fun nowStamp(): String =
        java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
            .format(java.util.Date())

    /**
     * Builds the local account from a login-shaped reply. The role is ADMIN only for the exact
     * string ADMIN, otherwise CAREGIVER. A blank or missing email falls back to the address the
     * user typed. The id is a new random UUID on each call, and the currently selected patient is
     * copied in.
     */
    internal fun accountFromServer(data: com.example.medconfirm.network.LoginResponse, fallbackEmail: String): UserAccount =
        UserAccount(
            id = java.util.UUID.randomUUID().toString(),
            fullName = data.resolvedFullName,
            role = if (data.role == "ADMIN") UserRole.ADMIN else UserRole.CAREGIVER,
            phone = "",
            email = data.email?.takeIf { it.isNotBlank() } ?: fallbackEmail,
            activePatientId = _selectedPatientId.value,
            registeredAt = nowStamp()
        )

    /**
     * Logs the full exception, then maps any IOException (no connection, timeout) to a
     * connectivity message, and everything else to a generic message that names the exception
     * class.
     */
    internal fun networkMessage(e: Exception): String {
        Log.e("MedConfirm", "Request failed: ${e.javaClass.name}: ${e.message}", e)
        return if (e is IOException) {
            "სერვერთან დაკავშირება ვერ მოხერხდა. შეამოწმეთ ინტერნეტი."
        } else {
            "მოულოდნელი შეცდომა (${e.javaClass.simpleName}). სცადეთ თავიდან."
        }
    }

    // Opaque E2E app server fetch/POST calls
    fun loginWithServer(email: String, password: String, onSuccess: (UserAccount) -> Unit) {
        // The token is installed on RetrofitClient before checkNodeServerStatus and syncWithServer
        // run, because syncWithServer returns at once while RetrofitClient.authToken is null. Self
        // mode is reloaded from the device store; applyCaregiverData can later change it from the
        // account blob.
        coroutineScope.launch {
            try {
                val r = RetrofitClient.apiService.login(com.example.medconfirm.network.LoginRequest(email, password))
                val data = r.body()
                if (r.isSuccessful && data != null) {
                    data.token?.let {
                        RetrofitClient.setAuthToken(it)
                        DeviceSessionStore.saveCaregiverSession(it, email)
                    }
                    val account = accountFromServer(data, email)
                    _userAccount.value = account
                    _selfMode.value = DeviceSessionStore.selfMode()
                    _authState.value = AuthState.AUTHENTICATED
                    onSuccess(account)
                    checkNodeServerStatus()
                    syncWithServer(false)
                } else {
                    // Any non-2xx status or empty body gets the same generic toast; the server's
                    // error text is not read.
                    _latestToastMessage.value = "შესვლა ვერ მოხერხდა"
                }
            } catch (e: Exception) {
                _latestToastMessage.value = networkMessage(e)
            }
        }
    }

    /**
     * Success is silent; only a failed status or an exception posts a toast.
     */
    fun requestResetCode(email: String) {
        coroutineScope.launch {
            try {
                val r = RetrofitClient.apiService.requestResetCode(com.example.medconfirm.network.ResetCodeRequest(email))
                if (!r.isSuccessful) {
                    _latestToastMessage.value = "კოდის გაგზავნა ვერ მოხერხდა"
                }
            } catch (e: Exception) {
                _latestToastMessage.value = networkMessage(e)
            }
        }
    }

    /**
     * Same path as loginWithServer, except that self mode is not reloaded from the store and
     * checkNodeServerStatus is not called.
     */
    fun resetPassword(email: String, code: String, newPassword: String, onSuccess: (UserAccount) -> Unit) {
        coroutineScope.launch {
            try {
                val r = RetrofitClient.apiService.resetPassword(com.example.medconfirm.network.ResetRequest(email, code, newPassword))
                val data = r.body()
                if (r.isSuccessful && data != null) {
                    data.token?.let {
                        RetrofitClient.setAuthToken(it)
                        DeviceSessionStore.saveCaregiverSession(it, email)
                    }
                    val account = accountFromServer(data, email)
                    _userAccount.value = account
                    _authState.value = AuthState.AUTHENTICATED
                    onSuccess(account)
                    syncWithServer(false)
                } else {
                    _latestToastMessage.value = "შესვლა ვერ მოხერხდა"
                }
            } catch (e: Exception) {
                _latestToastMessage.value = networkMessage(e)
            }
        }
    }

    /**
     * Registers the caregiver, then creates the first patient locally rather than on the server.
     * In self mode the patient takes the caregiver's name, and the price is the cost for patient
     * index 0. keyFor creates that patient's key before it is selected. The first syncWithServer
     * then finds no server account, sets up a master key and schedules the push of this patient.
     */
    fun registerWithServer(
        caregiverName: String,
        email: String,
        password: String,
        patientNickname: String,
        inviteCode: String,
        forSelf: Boolean = false,
        onSuccess: (UserAccount, PatientProfile) -> Unit
    ) {
        coroutineScope.launch {
            try {
                val r = RetrofitClient.apiService.register(com.example.medconfirm.network.RegisterRequest(email, password, caregiverName, inviteCode))
                val data = r.body()
                if (r.isSuccessful && data != null) {
                    data.token?.let {
                        RetrofitClient.setAuthToken(it)
                        DeviceSessionStore.saveCaregiverSession(it, email)
                    }
                    // Stored before the patient is built, so canAddPatient and addNewPatient
                    // already refuse further patients in self mode.
                    setSelfMode(forSelf)
                    val patient = PatientProfile(
                        UUID.randomUUID().toString(), if (forSelf) caregiverName else patientNickname, 0, "",
                        caregiverName, "", "", emptyList(),
                        monthlyPriceUsd = MultiObjectPricing.getNextPatientCost(0)
                    )
                    _patients.value = listOf(patient)
                    // Creates and caches a random key for the new id; pushAll later writes it,
                    // base64-encoded, into the encrypted account blob.
                    keyFor(patient.id)
                    _selectedPatientId.value = patient.id
                    val account = accountFromServer(data, email)
                    _userAccount.value = account
                    _authState.value = AuthState.AUTHENTICATED
                    onSuccess(account, patient)
                    // первая синхронизация создаёт мастер-ключ и отправляет пациента
                    syncWithServer(false)
                } else {
                    _latestToastMessage.value = "რეგისტრაცია ვერ მოხერხდა"
                }
            } catch (e: Exception) {
                _latestToastMessage.value = networkMessage(e)
            }
        }
    }

    /**
     * Calls the package-level refreshPricing, imported under an alias because this method shares
     * its name; any exception is swallowed.
     */
    fun refreshPricing() {
        coroutineScope.launch {
            try {
                refreshPricingFromServer()
            } catch (_: Exception) {
                // остаются последние известные цены
            }
        }
    }

    /**
     * Also triggers a pricing refresh. A non-2xx or empty reply leaves both status flows
     * untouched; only an exception changes the message, to null.
     */
    fun checkNodeServerStatus() {
        refreshPricing()
        coroutineScope.launch {
            try {
                val response = com.example.medconfirm.network.RetrofitClient.apiService.checkUserStatus()
                if (response.isSuccessful && response.body() != null) {
                    val status = response.body()!!.resolvedHasData
                    _webPortalHasData.value = status
                    _webPortalStatusMessage.value = if (status) {
                        "სტატუსი: ანგარიში აქტიურია ✅"
                    } else {
                        "ჯერ ვებპორტალზე შეავსეთ მონაცემები ⚠️"
                    }
                }
            } catch (_: Exception) {
                // сервер недоступен — сообщение о статусе скрывается
                _webPortalStatusMessage.value = null
            }
        }
    }

    // ---- E2E - ключ и QR-проводка ----

    /** Сетап-код (назначение роли) */
    fun loginWithSetupCode(payload: String, onSuccess: (UserAccount) -> Unit) {
        // Parsing runs before any network call, so a bad payload only posts the toast. The setup
        // payload carries a one-time token and the master key. The token is redeemed with the
        // server; on success the key is saved for the returned email and set as masterKey before
        // syncWithServer runs, so the first caregiver sync can open the account without a recovery
        // prompt.
        val setup = E2e.parseSetup(payload)
        if (setup == null) {
            _latestToastMessage.value = "ეს QR კოდი არასწორია. საიტზე რეგისტრაციის შემდეგ ნაჩვენები კოდი დაასკანირეთ"
            return
        }
        coroutineScope.launch {
            try {
                val r = RetrofitClient.apiService.setupRedeem(com.example.medconfirm.network.PairTokenBody(setup.token))
                val data = r.body()
                if (r.isSuccessful && data != null) {
                    val email = data.email ?: ""
                    data.token?.let {
                        RetrofitClient.setAuthToken(it)
                        DeviceSessionStore.saveCaregiverSession(it, email)
                    }
                    DeviceSessionStore.saveMaster(email, setup.key)
                    masterKey = setup.key
                    val account = accountFromServer(data, email)
                    _userAccount.value = account
                    _authState.value = AuthState.AUTHENTICATED
                    onSuccess(account)
                    syncWithServer(false)
                } else {
                    _latestToastMessage.value = "ეს QR კოდი არასწორია. საიტზე რეგისტრაციის შემდეგ ნაჩვენები კოდი დაასკანირეთ"
                }
            } catch (e: Exception) {
                _latestToastMessage.value = networkMessage(e)
            }
        }
    }

    /** Pairing-код (подключение устройства пациента по QR кабинета) */
    fun loginWithPairingCode(payload: String, onSuccess: (PatientProfile) -> Unit) {
        // Pairs this phone as a patient device. The reply must carry a token, a patient id and a
        // blob. The session and the raw blob with its events are stored before decrypting, so
        // restoreDeviceSession can rebuild the schedule offline later. onSuccess runs with the
        // first patient, and queued events are flushed, only when applyDevicePayload can decrypt
        // the blob with the payload's key.
        val pairing = E2e.parsePairing(payload)
        if (pairing == null) {
            _latestToastMessage.value = "ეს QR კოდი არასწორია. გამოიყენეთ ნუნუს დაწყვილების კოდი"
            return
        }
        coroutineScope.launch {
            try {
                val r = RetrofitClient.apiService.e2ePair(com.example.medconfirm.network.PairTokenBody(pairing.token))
                val d = r.body()
                if (r.isSuccessful && d != null && d.token != null && d.pid != null && d.blob != null) {
                    DeviceSessionStore.saveDevice(d.token, d.pid, pairing.key)
                    RetrofitClient.setAuthToken(d.token)
                    DeviceSessionStore.saveDeviceCache(deviceCacheJson(d.blob, d.events))
                    if (applyDevicePayload(d.pid, pairing.key, d.blob, d.events)) {
                        _patients.value.firstOrNull()?.let(onSuccess)
                        flushPendingEvents()
                    }
                } else {
                    _latestToastMessage.value = "ეს QR კოდი არასწორია. გამოიყენეთ ნუნუს დაწყვილების კოდი"
                }
            } catch (e: Exception) {
                _latestToastMessage.value = networkMessage(e)
            }
        }
    }

    /**
     * The shape is {blob, events:[{id, blob}]}; restoreDeviceSession parses exactly these keys
     * back, so the two must change together.
     */
    internal fun deviceCacheJson(blob: String, events: List<com.example.medconfirm.network.E2eEvent>): String {
        val evArr = JSONArray()
        events.forEach { evArr.put(JSONObject().put("id", it.id).put("blob", it.blob)) }
        return JSONObject().put("blob", blob).put("events", evArr).toString()
    }

    /**
     * Decrypts the patient blob, builds a one-patient profile and signs this phone in as an
     * ELDERLY account. Event ids starting with m- are missed-dose reports and are skipped; the
     * rest are decoded as taken doses, and any that fail to decode drop out. deviceKey and
     * devicePid are set before applyServerData, so later reports encrypt with them. Returns false,
     * changing nothing, when the blob cannot be decrypted.
     */
    internal fun applyDevicePayload(
        pid: String,
        key: ByteArray,
        blob: String,
        events: List<com.example.medconfirm.network.E2eEvent>
    ): Boolean {
        val plain = E2e.decrypt(key, blob, "pat:$pid") ?: return false
        val obj = JSONObject(plain)
        val patient = PatientProfile(
            pid, obj.optString("name"), 0, obj.optString("relation"), "",
            "", "", emptyList(), monthlyPriceUsd = 0.0
        )
        val syncMeds = medsFromJson(obj.optJSONArray("medications"), pid)
        val taken = events.filter { !it.id.startsWith("m-") }.mapNotNull { decodeEvent(key, pid, it.id, it.blob) }
        deviceKey = key
        devicePid = pid
        applyServerData(listOf(patient), syncMeds, taken)
        _selectedPatientId.value = pid
        _userAccount.value = UserAccount(
            id = "elderly_$pid", fullName = patient.name, role = UserRole.ELDERLY,
            phone = "", email = "", activePatientId = pid,
        )
        _authState.value = AuthState.AUTHENTICATED
        return true
    }

    /**
     * Decrypts one event with the label evt:<pid>:<id>, the same form reportDoseTaken encrypts
     * with, and returns null on a decrypt failure or malformed JSON. Missing fields become time
     * 00:00 and status PENDING. confirmedTimeMs stays null when absent, which applyServerData
     * treats as not taken today.
     */
    private fun decodeEvent(key: ByteArray, pid: String, id: String, blob: String): SyncDose? {
        val plain = E2e.decrypt(key, blob, "evt:$pid:$id") ?: return null
        return try {
            val o = JSONObject(plain)
            SyncDose(
                id = id,
                medicationId = o.optString("medicationId"),
                scheduledTime = o.optString("scheduledTime", "00:00"),
                status = o.optString("status", "PENDING"),
                confirmedTimeMs = if (o.has("confirmedTimeMs")) o.optLong("confirmedTimeMs") else null,
            )
        } catch (_: Exception) {
            null
        }
    }

    /** Авто-вход кабинета по сохранённому токену/мастер-ключу (после закрытия приложения) */
    fun restoreCaregiverSession(onRestored: () -> Unit = {}) {
        // Returns without a request when already signed in, or when no caregiver token and email
        // are stored. The device-token check comes first, so a paired patient phone is not
        // restored as a caregiver.
        if (_authState.value == AuthState.AUTHENTICATED) return
        if (com.example.data.DeviceSessionStore.token() != null) return // устройство восстановит само
        val token = com.example.data.DeviceSessionStore.caregiverToken() ?: return
        val email = com.example.data.DeviceSessionStore.caregiverEmail() ?: return
        coroutineScope.launch {
            // Сервер может просыпаться после холодного старта — повторяем
            // с нарастающей паузой (не более 60 попыток).
            val waits = longArrayOf(3000L, 6000L, 12000L, 20000L, 30000L)
            var attempt = 0
            // The loop also ends when another path signs in meanwhile, or when the caregiver token
            // is cleared, for example by logout.
            while (_authState.value != AuthState.AUTHENTICATED &&
                com.example.data.DeviceSessionStore.caregiverToken() != null &&
                attempt < 60
            ) {
                // Reinstalled on each pass because every failure branch below clears it.
                com.example.medconfirm.network.RetrofitClient.setAuthToken(token)
                var retry = false
                try {
                    val r = com.example.medconfirm.network.RetrofitClient.apiService.me()
                    // Success needs a 2xx body whose role is not ADMIN; a token in the reply
                    // replaces the stored one for the next restore.
                    if (r.isSuccessful && r.body() != null && r.body()!!.role != "ADMIN") {
                        val freshToken = r.body()!!.token
                        if (freshToken != null) {
                            com.example.medconfirm.network.RetrofitClient.setAuthToken(freshToken)
                            com.example.data.DeviceSessionStore.saveCaregiverSession(freshToken, email)
                        }
                        _userAccount.value = accountFromServer(r.body()!!, email)
                        _selfMode.value = com.example.data.DeviceSessionStore.selfMode()
                        _authState.value = AuthState.AUTHENTICATED
                        onRestored()
                        checkNodeServerStatus()
                        syncWithServer(false)
                    } else if (r.code() != 401 && r.body()?.role != "ADMIN") {
                        // сервер ещё просыпается (503/404/502 и т.п.) — НЕ выходим
                        com.example.medconfirm.network.RetrofitClient.setAuthToken(null)
                        retry = true
                    } else {
                        // 401 — токен недействителен, предложим войти заново; an admin reply also
                        // ends here, since admin sessions are not kept (loginWithServer saves none)
                        com.example.medconfirm.network.RetrofitClient.setAuthToken(null)
                    }
                } catch (_: java.io.IOException) {
                    // ошибка сети (сервер спит/недоступен) — не выходим,
                    // пробуем дальше, чтобы не выталкивать на регистрацию «по ошибке».
                    com.example.medconfirm.network.RetrofitClient.setAuthToken(null)
                    retry = true
                } catch (e: Exception) {
                    android.util.Log.e("MedConfirm", "restoreCaregiverSession failed", e)
                    com.example.medconfirm.network.RetrofitClient.setAuthToken(null)
                    retry = true
                }
                // Only success and the 401 or admin branch leave retry false and end the loop;
                // every other outcome waits and tries again.
                if (!retry) break
                // For example, after attempt 2 fails it waits 12 seconds; from attempt 4 on it
                // always waits 30.
                kotlinx.coroutines.delay(waits[minOf(attempt, waits.size - 1)])
                attempt++
            }
        }
    }

    /** Авто-вход устройства (после закрытия/перезагрузки телефона) */
    fun restoreDeviceSession(): Job? {
        // Needs the token, patient id and key all stored; otherwise it returns null without
        // touching state. The returned Job lets a caller wait for the restore. The cached payload
        // is applied first, then a network sync replaces it. A 401 wipes the device session and
        // signs out even if the cache was already shown, and the toast appears only when nothing
        // was restored from the cache.
        if (_authState.value == AuthState.AUTHENTICATED) return null
        val token = com.example.data.DeviceSessionStore.token() ?: return null
        val pid = com.example.data.DeviceSessionStore.devicePid() ?: return null
        val key = com.example.data.DeviceSessionStore.deviceKey() ?: return null
        com.example.medconfirm.network.RetrofitClient.setAuthToken(token)
        return coroutineScope.launch {
            // кэш — мгновенно (даже без сети), затем обновление из сети
            val cached = DeviceSessionStore.cachedDevice()
            var restored = false
            if (cached != null) {
                try {
                    val c = JSONObject(cached)
                    val evts = c.optJSONArray("events") ?: JSONArray()
                    val list = ArrayList<com.example.medconfirm.network.E2eEvent>(evts.length())
                    for (j in 0 until evts.length()) {
                        val o = evts.getJSONObject(j)
                        list.add(com.example.medconfirm.network.E2eEvent(id = o.getString("id"), blob = o.getString("blob")))
                    }
                    // A corrupt cache or a failed decrypt leaves restored false; the exception is
                    // swallowed and the network step still runs.
                    restored = applyDevicePayload(pid, key, c.getString("blob"), list)
                } catch (_: Exception) {}
            }
            try {
                val resp = com.example.medconfirm.network.RetrofitClient.apiService.e2eDeviceSync()
                val data = resp.body()
                // Caches the new payload, applies it with the reply's pid and the stored key, then
                // sends any queued events.
                if (resp.isSuccessful && data?.blob != null && data.pid != null) {
                    com.example.data.DeviceSessionStore.saveDeviceCache(deviceCacheJson(data.blob, data.events))
                    applyDevicePayload(data.pid, key, data.blob, data.events)
                    restored = true
                    flushPendingEvents()
                } else if (resp.code() == 401) {
                    // The device token is no longer accepted, so the stored device session is
                    // wiped along with the auth header.
                    com.example.data.DeviceSessionStore.clear()
                    com.example.medconfirm.network.RetrofitClient.setAuthToken(null)
                    if (!restored) _latestToastMessage.value = "სინქრონიზაცია ვერ მოხერხდა. გრაფიკი ტელეფონში ინახება და სიგნალები იმუშავებს"
                    if (_authState.value == AuthState.AUTHENTICATED) _authState.value = AuthState.UNAUTHENTICATED
                    return@launch
                }
            } catch (_: java.io.IOException) {
                // Нет сети — работаем из кэша и локальных сигналов
            }
        }
    }

    /** Отправляет исходящую очередь (нажатые «გავიგე») на сервер */
    private suspend fun flushPendingEvents() {
        // Each queued entry is stored as id|blob and split at the first |, so ids cannot contain
        // that character while blobs can. Entries are sent in stored order. A non-2xx status other
        // than 400 keeps the entry and moves on to the next one, while an IOException stops the
        // loop.
        for (entry in com.example.data.DeviceSessionStore.pending()) {
            val id = entry.substringBefore("|")
            val blob = entry.substringAfter("|")
            try {
                val r = com.example.medconfirm.network.RetrofitClient.apiService
                    .e2eDeviceEvent(com.example.medconfirm.network.EventBody(id, blob))
                // 200 — принято; 400 — блоб битый/по чужому ключу, повтор не поможет
                if (r.isSuccessful || r.code() == 400) {
                    com.example.data.DeviceSessionStore.removePending(id)
                }
            } catch (_: java.io.IOException) {
                return // сеть упала — остаток ждёт в очереди до следующей синхронизации
            }
        }
    }

    // Ключи уже принятых нажатий (taken) и исходящая очередь (pending) живут
    // в DeviceSessionStore — так зелёное «принято» не теряется ни при перезагрузке,
    // ни при обрыве сети до отправки.
    private fun reportDoseTaken(dose: DoseEvent, confirmedAt: Long) {
        // Runs only on a patient device: without deviceKey nothing is recorded. The event id is
        // built from medication, local day and scheduled time, and the body is encrypted under the
        // label evt:<devicePid>:<id>. The id goes into the taken set and the pending queue before
        // the send, and leaves the queue only on a 2xx or 400 reply.
        val key = deviceKey ?: return
        val day = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US)
            .format(java.util.Date(confirmedAt))
        val id = E2e.eventId(dose.medicationId, day, dose.scheduledTime)
        val body = JSONObject()
            .put("medicationId", dose.medicationId)
            .put("scheduledTime", dose.scheduledTime)
            .put("status", "CONFIRMED_TAKEN")
            .put("confirmedTimeMs", confirmedAt)
            .toString()
        val blob = E2e.encrypt(key, body, "evt:$devicePid:$id")
        DeviceSessionStore.addTaken(id)
        DeviceSessionStore.addPending(id, blob)
        coroutineScope.launch {
            try {
                val r = RetrofitClient.apiService.e2eDeviceEvent(EventBody(id, blob))
                if (r.isSuccessful || r.code() == 400) DeviceSessionStore.removePending(id)
            } catch (_: IOException) {
                // остаётся в очереди до следующей синхронизации
            }
        }
    }

    /**
     * Clears the device and caregiver sessions, cancels a scheduled push, drops the auth token,
     * all keys and the applied ids, and resets patient, medication, dose, alarm, account and
     * self-mode state. Caregivers, escalation alerts, the pop-up, the subscription tier and the
     * status flows keep their values.
     */
    fun logout() {
        com.example.data.DeviceSessionStore.clear()
        com.example.data.DeviceSessionStore.clearCaregiverSession()
        pushJob?.cancel()
        com.example.medconfirm.network.RetrofitClient.setAuthToken(null)
        masterKey = null
        patientKeys.clear()
        appliedDoseIds.clear()
        deviceKey = null
        devicePid = ""
        _selfMode.value = false
        _keyState.value = KeyState.READY
        _recoveryText.value = ""
        _patients.value = emptyList()
        _medications.value = emptyList()
        _doseEvents.value = emptyList()
        _selectedPatientId.value = ""
        _activeAlarm.value = null
        _userAccount.value = UserAccount("", "", UserRole.CAREGIVER, "")
        _authState.value = AuthState.UNAUTHENTICATED
        _latestToastMessage.value = "გამოხვედით სისტემიდან"
    }

    // ---- E2E - синхронизация с сервером ----

    private var pushJob: Job? = null
    /**
     * Caregiver master key. pushAll and schedulePush do nothing while it is null, and
     * createPairingPayload refuses. syncCaregiverE2e sets it to null when the stored key no longer
     * opens the server account.
     */
    internal var masterKey: ByteArray? = null
    /**
     * Per-patient keys, filled by keyFor for new patients and rebuilt by applyCaregiverData from
     * the account blob; pushAll writes them back into that blob.
     */
    private val patientKeys = mutableMapOf<String, ByteArray>()
    /**
     * For each patient, the ids of device events whose pill deduction has been applied. They are
     * stored in the account blob, capped at the last 400, so an event already counted is skipped
     * on later syncs.
     */
    private val appliedDoseIds = mutableMapOf<String, MutableList<String>>()
    /**
     * devicePid and deviceKey are set only by applyDevicePayload on a patient device. The report
     * methods need deviceKey, and syncWithServer's device path ignores replies whose pid differs
     * from devicePid.
     */
    private var devicePid: String = ""
    private var deviceKey: ByteArray? = null

    private fun toPatient(p: SyncPatient) =
        PatientProfile(
            p.id,
            p.name, 0, p.relation, "",
            "", p.pairingCode, emptyList(),
            monthlyPriceUsd = p.monthlyPrice
        )

    /**
     * Any courseType other than TEMPORARY, including blank or unknown text, becomes CHRONIC.
     */
    private fun toMedication(m: SyncMedication) =
        Medication(
            id = m.id,
            name = m.name, dosage = m.dosage, barcode = m.barcode,
            instructions = m.instructions,
            courseType = if (m.courseType == "TEMPORARY") CourseType.TEMPORARY else CourseType.CHRONIC,
            totalPills = m.totalPills, pillsPerDose = m.pillsPerDose,
            scheduledTimes = m.scheduledTimes, refillThresholdDays = m.refillThresholdDays,
            notes = m.notes, colorTagHex = m.colorTagHex
        )

    /**
     * Compares local calendar days: for example, 23:59 and 00:01 of the next night count as
     * different days although they are two minutes apart.
     */
    private fun sameDay(a: Long, b: Long): Boolean {
        val f = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US)
        return f.format(java.util.Date(a)) == f.format(java.util.Date(b))
    }

    /**
     * Replaces patients and medications wholesale, then rebuilds today's doses: one DoseEvent per
     * medication and scheduled time, either PENDING or CONFIRMED_TAKEN, each with a new random id.
     * Because the list is rebuilt, ALARMING, MISSED or ESCALATED statuses set locally are
     * replaced.
     */
    private fun applyServerData(
        patients: List<PatientProfile>,
        meds: List<SyncMedication>,
        log: List<SyncDose>
    ) {
        _patients.value = patients
        val loadedMeds = meds.map { toMedication(it) }
        _medications.value = loadedMeds
        val today = System.currentTimeMillis()
        val doses = mutableListOf<DoseEvent>()
        loadedMeds.forEach { med ->
            med.scheduledTimes.forEach { time ->
                // Самоуход: принятая сегодня доза отмечена локально — на сервер эти отметки не уходят
                val selfDone = _selfMode.value &&
                    DeviceSessionStore.selfTaken().contains(selfKey(med.id, time))
                // In self mode a local mark for today wins and the server log is not consulted;
                // the SyncDose built for it has an empty id and now as its confirmed time.
                val found = if (selfDone) SyncDose(
                    "", med.id, time, "CONFIRMED_TAKEN", today,
                ) else log.firstOrNull {
                    it.medicationId == med.id && it.scheduledTime == time &&
                        it.status == "CONFIRMED_TAKEN" &&
                        (it.confirmedTimeMs ?: 0) > 0 && sameDay(it.confirmedTimeMs ?: 0, today)
                }
                val status = if (found != null) DoseStatus.CONFIRMED_TAKEN else DoseStatus.PENDING
                doses.add(DoseEvent(
                    UUID.randomUUID().toString(), med.id, med.name, med.dosage, med.barcode,
                    time, med.instructions, status, confirmedTimeMs = found?.confirmedTimeMs
                ))
            }
        }
        _doseEvents.value = doses
        // ничего не выбрано, или пациента больше нет — выбрать первого
        if (_patients.value.none { it.id == _selectedPatientId.value }) {
            _selectedPatientId.value = _patients.value.firstOrNull()?.id ?: ""
        }
    }

    /**
     * The keys written here must match the ones medsFromJson reads; patientId comes from the
     * caller, not from the medication.
     */
    private fun medToJson(m: Medication, patientId: String): JSONObject =
        JSONObject()
            .put("id", m.id).put("name", m.name).put("dosage", m.dosage)
            .put("barcode", m.barcode).put("instructions", m.instructions)
            .put("courseType", m.courseType.name)
            .put("totalPills", m.totalPills).put("pillsPerDose", m.pillsPerDose)
            .put("scheduledTimes", JSONArray(m.scheduledTimes))
            .put("refillThresholdDays", m.refillThresholdDays)
            .put("notes", m.notes).put("colorTagHex", m.colorTagHex)
            .put("patientId", patientId)

    /**
     * Skips non-object entries and entries with a blank id. Defaults when a field is absent:
     * courseType CHRONIC, pillsPerDose 1, refillThresholdDays 3, totalPills 0, and no scheduled
     * times. The pid argument becomes every medication's patientId.
     */
    private fun medsFromJson(arr: JSONArray?, pid: String): List<SyncMedication> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val times = o.optJSONArray("scheduledTimes")
            SyncMedication(
                id = o.optString("id"), name = o.optString("name"), dosage = o.optString("dosage"),
                barcode = o.optString("barcode"), instructions = o.optString("instructions"),
                courseType = o.optString("courseType", "CHRONIC"),
                totalPills = o.optInt("totalPills"), pillsPerDose = o.optInt("pillsPerDose", 1),
                scheduledTimes = times?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList(),
                refillThresholdDays = o.optInt("refillThresholdDays", 3), notes = o.optString("notes"),
                colorTagHex = o.optLong("colorTagHex", 0xFF00668B), patientId = pid,
            )
        }.filter { it.id.isNotBlank() }
    }

    /**
     * Returns the cached key, or creates and caches a random one. An existing key is never
     * replaced, so repeated calls for one id give the same bytes until patientKeys is cleared.
     */
    internal fun keyFor(pid: String): ByteArray = patientKeys.getOrPut(pid) { E2e.randomKey() }

    /**
     * Adds pills to the matching medication and schedules a push; an unknown id does nothing. The
     * toast's day count divides the new stock by the daily need: for example, 30 pills at 2 a day
     * shows 15 days.
     */
    fun refillStock(medicationId: String, addedPills: Int) {
        val currentMeds = _medications.value.toMutableList()
        val index = currentMeds.indexOfFirst { it.id == medicationId }
        if (index != -1) {
            val med = currentMeds[index]
            val newStock = med.totalPills + addedPills
            currentMeds[index] = med.copy(totalPills = newStock)
            _medications.value = currentMeds

            // Отправка на сервер
            schedulePush()

            _latestToastMessage.value = "მარაგი ${med.name}-თვის შევსებულია (+$addedPills აბი). სულ: $newStock აბი (${newStock / med.getDailyPillsNeeded()} დღე)"
        }
    }

    /**
     * Encrypts one patient with its own key under the label pat:<id> and PUTs it. Medications with
     * a blank patientId are counted for fallbackPid, the first patient, matching belongsTo.
     * Returns false without a request for an unknown id. A 403 gets the same toast addNewPatient
     * shows at the limit; other failures get a generic one.
     */
    private suspend fun pushPatient(pid: String, fallbackPid: String): Boolean {
        val patient = _patients.value.find { it.id == pid } ?: return false
        val meds = JSONArray()
        _medications.value.forEach {
            val owner = it.patientId.ifBlank { fallbackPid }
            if (owner == patient.id) meds.put(medToJson(it, patient.id))
        }
        val plain = JSONObject()
            .put("name", patient.name).put("relation", patient.relation)
            .put("phone", patient.emergencyPhone).put("medications", meds)
            .toString()
        val resp = com.example.medconfirm.network.RetrofitClient.apiService.e2ePutPatient(
            patient.id,
            com.example.medconfirm.network.BlobBody(E2e.encrypt(keyFor(patient.id), plain, "pat:${patient.id}"))
        )
        if (!resp.isSuccessful) {
            _latestToastMessage.value = if (resp.code() == 403)
                "ერთ ანგარიშზე ერთი ადამიანის დამატება შეიძლება" else "მონაცემების შენახვა ვერ მოხერხდა"
            return false
        }
        return true
    }

    /**
     * Pushes every patient first and returns at the first failure, so the account is not written
     * after a failed patient push. The account blob then lists each patient with its base64 key
     * and price, the applied event ids and the self flag, and is encrypted with the master key
     * under the label acct. Without masterKey it returns false at once; lastSyncTimestamp moves
     * only after both steps succeed.
     */
    private suspend fun pushAll(): Boolean {
        val master = masterKey ?: return false
        val patients = _patients.value
        val fallback = patients.firstOrNull()?.id ?: ""
        patients.forEach { if (!pushPatient(it.id, fallback)) return false }
        val patientsArr = JSONArray()
        patients.forEach {
            patientsArr.put(JSONObject().put("id", it.id).put("name", it.name)
                .put("relation", it.relation).put("key", E2e.b64(keyFor(it.id)))
                .put("price", it.monthlyPriceUsd))
        }
        val applied = JSONObject()
        // For example, with 450 ids for a patient only the last 400 are written, while the
        // in-memory list keeps all 450.
        appliedDoseIds.forEach { (pid, ids) -> applied.put(pid, JSONArray(ids.takeLast(400))) }
        val acctPlain = JSONObject()
            .put("patients", patientsArr).put("applied", applied)
            .put("self", _selfMode.value).toString()
        val resp = com.example.medconfirm.network.RetrofitClient.apiService.e2ePutAccount(
            com.example.medconfirm.network.BlobBody(E2e.encrypt(master, acctPlain, "acct"))
        )
        if (!resp.isSuccessful) {
            _latestToastMessage.value = "მონაცემების შენახვა ვერ მოხერხდა"
            return false
        }
        _lastSyncTimestamp.value = System.currentTimeMillis()
        return true
    }

    /**
     * Debounces writes: each call cancels the pending job and starts a new 1.5-second timer, so a
     * burst of edits yields one pushAll. It does nothing on a patient device, without an auth
     * token, or without a master key.
     */
    internal fun schedulePush() {
        if (_userAccount.value.role == UserRole.ELDERLY) return // устройство пациента не пушит
        if (com.example.medconfirm.network.RetrofitClient.authToken == null || masterKey == null) return
        pushJob?.cancel()
        pushJob = coroutineScope.launch {
            kotlinx.coroutines.delay(1500)
            try {
                pushAll()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e // a newer edit, the pairing QR or logout stopped this push on purpose
            } catch (e: Exception) {
                _latestToastMessage.value = networkMessage(e)
            }
        }
    }

    /** Код pairing для QR — сначала отправляет данные пациента на сервер */
    fun createPairingPayload(patientId: String, onReady: (String?) -> Unit) {
        // Needs masterKey. Cancels any scheduled push and pushes this patient's current data. It
        // then registers the SHA-256 hex of a fresh random token as the patient's pairing hash,
        // and hands back a link carrying the plain token and the patient key; of the token, only
        // the hash goes to the server. A new push is scheduled at the end to make up for the
        // account write cancelled at the start. onReady receives null on any failure.
        coroutineScope.launch {
            try {
                if (masterKey == null) {
                    _latestToastMessage.value = if (_userAccount.value.isAdmin) {
                        "ადმინისტრატორის ანგარიშს მონაცემები არ აქვს. გამოსაცდელად შექმენით ჩვეულებრივი ანგარიში მოწვევის კოდით"
                    } else {
                        "ჯერ დაელოდეთ სინქრონიზაციას და სცადეთ თავიდან"
                    }
                    onReady(null)
                    return@launch
                }
                pushJob?.cancel() // отложенная запись не должна перезаписать данные
                val fallback = _patients.value.firstOrNull()?.id ?: ""
                if (!pushPatient(patientId, fallback)) {
                    onReady(null)
                    return@launch
                }
                val token = E2e.randomToken()
                val r = com.example.medconfirm.network.RetrofitClient.apiService.e2ePutPairing(
                    patientId, com.example.medconfirm.network.HashBody(E2e.sha256Hex(token))
                )
                if (!r.isSuccessful) {
                    _latestToastMessage.value = "QR კოდის შექმნა ვერ მოხერხდა"
                    onReady(null)
                    return@launch
                }
                onReady(
                    E2e.pairingLink(
                        com.example.medconfirm.network.RetrofitClient.currentBaseUrl,
                        token, keyFor(patientId)
                    )
                )
                schedulePush()
            } catch (e: Exception) {
                _latestToastMessage.value = networkMessage(e)
                onReady(null)
            }
        }
    }

    /**
     * Leaves the recovery state and schedules a push, which writes the account when the master key
     * and token are set.
     */
    fun confirmRecoverySaved() {
        _keyState.value = KeyState.READY
        _recoveryText.value = ""
        schedulePush()
    }

    /**
     * The parsed key is accepted only if it opens the server's account blob. Then it is saved for
     * the current email, becomes masterKey, and the account data is applied. Any other outcome
     * leaves state as it was and posts a toast.
     */
    fun submitRecoveryKey(text: String) {
        val key = E2e.parseRecovery(text)
        if (key == null) {
            _latestToastMessage.value = "გასაღები არასრულია. უნდა იყოს 13 ჯგუფი, თითო ჯგუფში 4 სიმბოლო"
            return
        }
        val email = _userAccount.value.email
        coroutineScope.launch {
            try {
                val r = RetrofitClient.apiService.e2eSync()
                val d = r.body()
                val acct = d?.account
                if (r.isSuccessful && d != null && acct != null && E2e.decrypt(key, acct.blob, "acct") != null) {
                    DeviceSessionStore.saveMaster(email, key)
                    masterKey = key
                    _keyState.value = KeyState.READY
                    applyCaregiverData(key, d)
                    _lastSyncTimestamp.value = System.currentTimeMillis()
                } else {
                    _latestToastMessage.value = "გასაღები არ ემთხვევა"
                }
            } catch (e: Exception) {
                _latestToastMessage.value = networkMessage(e)
            }
        }
    }

    /**
     * Opens the account with the master key and sets self mode from it. Then, for each listed
     * patient, it stores the key, builds the profile, decrypts the patient blob for medications
     * and phone, and applies device-reported taken events. Entries whose key fails base64 decoding
     * are skipped entirely. If any event causes a stock deduction, a push follows so the lower
     * counts reach the server.
     */
    private fun applyCaregiverData(master: ByteArray, d: E2eSyncResponse) {
        val acct = d.account ?: return
        val acctPlain = E2e.decrypt(master, acct.blob, "acct") ?: return
        val acctObj = JSONObject(acctPlain)
        val patientsArr = acctObj.optJSONArray("patients") ?: JSONArray()
        val applied = acctObj.optJSONObject("applied")
        setSelfMode(acctObj.optBoolean("self", false))
        val ps = mutableListOf<PatientProfile>()
        val ms = mutableListOf<SyncMedication>()
        val taken = mutableListOf<SyncDose>()
        var needsPush = false
        // Rebuilt from the account only, so keys for patients no longer listed are dropped.
        patientKeys.clear()
        for (i in 0 until patientsArr.length()) {
            val o = patientsArr.getJSONObject(i)
            val pid = o.getString("id")
            val pk = E2e.unb64(o.optString("key")) ?: continue
            patientKeys[pid] = pk
            ps.add(PatientProfile(pid, o.optString("name"), 0, o.optString("relation"),
                "", "", "", emptyList(), monthlyPriceUsd = o.optDouble("price", 0.0)))
            // getOrPut keeps the in-memory list when one exists, so the account's applied list is
            // read only the first time a patient is seen since start or logout.
            val ids = appliedDoseIds.getOrPut(pid) {
                applied?.optJSONArray(pid)?.let { a -> List(a.length()) { a.getString(it) } }
                    ?.toMutableList() ?: mutableListOf()
            }
            val patientBlob = d.patients.find { it.pid == pid }
            val patPlain = patientBlob?.blob?.let { E2e.decrypt(pk, it, "pat:$pid") }
            // A missing or unreadable patient blob still yields the profile, just without
            // medications or phone.
            val patObj = patPlain?.let { try { JSONObject(it) } catch (_: Exception) { null } }
            val patMeds = patObj?.let { medsFromJson(it.optJSONArray("medications"), pid) }?.toMutableList()
                ?: mutableListOf()
            patObj?.optString("phone")?.let { phone ->
                val idx = ps.indexOfFirst { it.id == pid }
                if (idx >= 0) ps[idx] = ps[idx].copy(emergencyPhone = phone)
            }
            // Приёмы, подтверждённые на устройстве пациента: дополняем журнал и списываем остаток
            d.events.filter { it.pid == pid && !it.id.startsWith("m-") }
                .forEach { ev ->
                    val e = decodeEvent(pk, pid, ev.id, ev.blob) ?: return@forEach
                    // Every decoded event feeds today's taken status; only the stock deduction
                    // below is guarded by the applied ids.
                    taken.add(e)
                    if (ev.id !in ids) {
                        val mi = patMeds.indexOfFirst { it.id == e.medicationId }
                        // For example, 10 pills at 2 per dose leave 8; with 1 left and 2 per dose
                        // the count stops at 0.
                        if (mi >= 0) patMeds[mi] = patMeds[mi].copy(
                            totalPills = (patMeds[mi].totalPills - patMeds[mi].pillsPerDose).coerceAtLeast(0)
                        )
                        ids.add(ev.id)
                        needsPush = true
                    }
                }
            ms.addAll(patMeds)
        }
        applyServerData(ps, ms, taken)
        if (needsPush) schedulePush() // сохранить списанные остатки на сервере
    }

    /**
     * Does nothing without an auth token. Patient devices refresh from the device endpoint and
     * caregivers through syncCaregiverE2e. showToast only controls whether failures or results
     * post a toast; errors are caught either way.
     */
    fun syncWithServer(showToast: Boolean = true) {
        if (com.example.medconfirm.network.RetrofitClient.authToken == null) return
        refreshPricing()
        coroutineScope.launch {
            _isSyncing.value = true
            try {
                if (_userAccount.value.role == UserRole.ELDERLY) {
                    val resp = com.example.medconfirm.network.RetrofitClient.apiService.e2eDeviceSync()
                    val data = resp.body()
                    val pk = deviceKey
                    // A reply for another patient id, or without a blob or a local key, is
                    // ignored; a token in the reply replaces the stored one.
                    if (data != null && resp.isSuccessful && data.blob != null && pk != null && data.pid == devicePid) {
                        data.token?.let {
                            DeviceSessionStore.saveToken(it)
                            com.example.medconfirm.network.RetrofitClient.setAuthToken(it)
                        }
                        DeviceSessionStore.saveDeviceCache(deviceCacheJson(data.blob, data.events))
                        applyDevicePayload(devicePid, pk, data.blob, data.events)
                        flushPendingEvents()
                        _lastSyncTimestamp.value = System.currentTimeMillis()
                    } else if (resp.code() == 401 && showToast) {
                        // Обрыв доступа вместо тихой ошибки — внятное объяснение
                        _latestToastMessage.value = "სინქრონიზაცია ვერ მოხერხდა. გრაფიკი ტელეფონში ინახება და სიგნალები იმუშავებს"
                    }
                } else {
                    syncCaregiverE2e(showToast)
                }
            } catch (e: Exception) {
                if (showToast) _latestToastMessage.value = networkMessage(e)
            } finally {
                _isSyncing.value = false
            }
        }
    }

    /**
     * An admin account has no encrypted data and returns at once. With no account on the server
     * this is a first sign-in: the stored master key is reused, or a new one is made and shown for
     * recovery. If the stored key opens the account it is applied, unless a scheduled push is
     * still running. When there is no stored key or it fails, masterKey is cleared and the
     * recovery key is requested.
     */
    private suspend fun syncCaregiverE2e(notify: Boolean) {
        if (_userAccount.value.isAdmin) return // админ — кабинет без зашифрованных данных
        val email = _userAccount.value.email
        val resp = com.example.medconfirm.network.RetrofitClient.apiService.e2eSync()
        val d = resp.body()
        if (!resp.isSuccessful || d == null) {
            if (notify) _latestToastMessage.value = "სინქრონიზაცია ვერ მოხერხდა"
            return
        }
        var master = com.example.data.DeviceSessionStore.master(email)
        if (d.account == null) {
            // первый вход опекуна: генерируем ключ восстановления
            if (master == null) {
                master = E2e.randomKey()
                com.example.data.DeviceSessionStore.saveMaster(email, master)
                _recoveryText.value = E2e.recoveryText(master)
                _keyState.value = KeyState.SHOW_RECOVERY
            }
            masterKey = master
            if (_patients.value.isNotEmpty()) schedulePush() // отправить уже созданные локально данные
            return
        }
        if (master != null && E2e.decrypt(master, d.account.blob, "acct") != null) {
            masterKey = master
            if (_keyState.value == KeyState.NEED_RECOVERY) _keyState.value = KeyState.READY
            val p = pushJob
            if (p != null && p.isActive) return // идёт отправка — локальные данные новее серверных
            applyCaregiverData(master, d)
            _lastSyncTimestamp.value = System.currentTimeMillis()
            if (notify) _latestToastMessage.value =
                "სინქრონიზაცია დასრულდა ✅ (ადამიანები: ${_patients.value.size}, წამლები: ${_medications.value.size})"
        } else {
            masterKey = null
            _keyState.value = KeyState.NEED_RECOVERY
        }
    }

    /**
     * Adds PENDING doses only for medication and time pairs without a dose yet, so a second call
     * with the same medications adds nothing.
     */
    private fun generateDoseEventsFromMeds(meds: List<Medication>) {
        val existingDoses = _doseEvents.value
        val newDoses = mutableListOf<DoseEvent>()
        meds.forEach { med ->
            med.scheduledTimes.forEach { time ->
                if (existingDoses.none { it.medicationId == med.id && it.scheduledTime == time }) {
                    newDoses.add(DoseEvent(
                        UUID.randomUUID().toString(), med.id, med.name, med.dosage, med.barcode,
                        time, med.instructions, DoseStatus.PENDING
                    ))
                }
            }
        }
        if (newDoses.isNotEmpty()) {
            _doseEvents.value = existingDoses + newDoses
        }
    }

    /**
     * Changes only the in-memory role. schedulePush, syncWithServer and the confirm and escalate
     * actions branch on ELDERLY, so this switches which path they take.
     */
    fun switchUserRole(newRole: UserRole) {
        _userAccount.update { it.copy(role = newRole) }
    }

    /**
     * The id is set even if no patient has it; then no toast appears and the filtered flows show
     * nothing until applyServerData resets the selection.
     */
    fun selectPatient(patientId: String) {
        _selectedPatientId.value = patientId
        _patients.value.find { it.id == patientId }?.let {
            _latestToastMessage.value = "აქტიური პროფილი: ${it.name}"
        }
    }

    // Числовые коды сравниваются без ведущих нулей.
    private fun sameCode(a: String, b: String): Boolean {
        // Only all-digit codes lose leading zeros: for example, " 00123" and "123" match, while
        // "A0123" and "A123" do not.
        fun norm(x: String): String {
            val t = x.trim()
            return if (t.isNotEmpty() && t.all { it.isDigit() }) t.trimStart('0') else t
        }
        return norm(a) == norm(b)
    }

    /**
     * False in self mode or as soon as one patient exists.
     */
    fun canAddPatient(): Boolean = !_selfMode.value && _patients.value.size < 1

    /** Добавить пациента к опекуну. Цена — ступенчатая. */
    fun addNewPatient(
        name: String,
        age: Int,
        relation: String,
        emergencyPhone: String,
        conditions: List<String>
    ): PatientProfile? {
        if (_selfMode.value) {
            _latestToastMessage.value = "ეს ანგარიში მხოლოდ თქვენთვისაა"
            return null
        }
        if (!canAddPatient()) {
            _latestToastMessage.value = "ერთ ანგარიშზე ერთი ადამიანის დამატება შეიძლება"
            return null
        }
        // nextCount is the new patient's zero-based index for the price, while the cost label
        // lookup gets the one-based position. For example, the first patient is priced at index 0
        // and its label is looked up at index 1.
        val nextCount = _patients.value.size
        val price = MultiObjectPricing.getNextPatientCost(nextCount)
        val newPatient = PatientProfile(
            UUID.randomUUID().toString(),
            name,
            age,
            relation,
            _userAccount.value.fullName,
            emergencyPhone,
            "",
            if (conditions.isNotEmpty()) conditions else listOf("არ არის მითითებული"),
            monthlyPriceUsd = price
        )
        _patients.update { it + newPatient }
        keyFor(newPatient.id) // ключ объекта рождается локально
        _selectedPatientId.value = newPatient.id
        schedulePush()
        val label = MultiObjectPricing.getCostLabelForIndex(nextCount + 1)
        _latestToastMessage.value = "დაემატა '${newPatient.name}' ($relation). ღირებულება $label"
        return newPatient
    }

    /**
     * Ручной ввод кода сопряжения: ищет пациента по коду
     * (полностью, без префикса MC- или без дефисов).
     */
    fun pairWithCode(pairingCode: String): Boolean {
        // Matches only patients already in the local list, ignoring case after trimming the input.
        // For example, a stored code MC-AB-12 matches MC-AB-12, AB-12 or MCAB12.
        val cleanCode = pairingCode.trim().uppercase()
        val match = _patients.value.find {
            it.pairingCode.uppercase() == cleanCode ||
                it.pairingCode.replace("MC-", "").uppercase() == cleanCode ||
                it.pairingCode.replace("-", "").uppercase() == cleanCode
        }

        if (match != null) {
            _selectedPatientId.value = match.id
            _latestToastMessage.value = "დაკავშირებულია: ${match.name}"
            return true
        } else {
            _latestToastMessage.value = "არასწორი დაწყვილების კოდი"
            return false
        }
    }

    // ---------------------------------------------------------
    // ACTIONS: ALARM, CAMERA VERIFICATION & REFILL ALGORITHM
    // ---------------------------------------------------------

    fun triggerAlarm(doseId: String) {
        // An unknown id is ignored; otherwise the dose becomes ALARMING with the current start
        // time and replaces any active alarm.
        val updatedList = _doseEvents.value.toMutableList()
        val index = updatedList.indexOfFirst { it.id == doseId }
        if (index != -1) {
            val updated = updatedList[index].copy(
                status = DoseStatus.ALARMING,
                alarmStartTimeMs = System.currentTimeMillis()
            )
            updatedList[index] = updated
            _doseEvents.value = updatedList
            _activeAlarm.value = updated
        }
    }

    /**
     * По времени приёма все напоминания этого времени поднимаются разом.
     */
    fun triggerAlarmsForTime(time: String): Boolean {
        // Returns true without changes while an alarm is already active. Otherwise it raises the
        // not-yet-alarming doses at that time across all patients, not only the selected one, and
        // makes the first ALARMING dose in list order active. It returns whether any dose changed.
        if (_activeAlarm.value != null) return true // экран сигнала уже открыт
        val now = System.currentTimeMillis()
        var any = false
        _doseEvents.value = _doseEvents.value.map { dose ->
            if (dose.scheduledTime == time && dose.status != DoseStatus.ALARMING) {
                any = true
                dose.copy(status = DoseStatus.ALARMING, alarmStartTimeMs = now)
            } else dose
        }
        _activeAlarm.value = _doseEvents.value.firstOrNull { it.status == DoseStatus.ALARMING }
        return any
    }

    /**
     * Проверка сканированного кода: при чужом препарате — ошибка,
     * иначе приём подтверждается и остаток таблеток списывается.
     */
    fun verifyDoseItem(
        doseId: String,
        verificationType: VerificationType,
        scannedCode: String
    ): BarcodeVerificationResult {
        // Searched across all patients' doses; an unknown id returns an Error without touching
        // state.
        val dose = _doseEvents.value.find { it.id == doseId }
            ?: return BarcodeVerificationResult.Error("დოზა ვერ მოიძებნა")

        val cleanScanned = scannedCode.trim()

        // Первое успешное сканирование "крепится" к препарату без кода —
        // с этого момента проверка идёт строго по нему.
        if (verificationType == VerificationType.BARCODE && dose.barcode.isBlank() &&
            cleanScanned.isNotEmpty() && cleanScanned != "WRONG_MED_CODE"
        ) {
            // Written to the medication and to every dose of it, so this scan passes the check
            // below and later scans must match it.
            _medications.value = _medications.value.map {
                if (it.id == dose.medicationId) it.copy(barcode = cleanScanned) else it
            }
            _doseEvents.value = _doseEvents.value.map {
                if (it.medicationId == dose.medicationId) it.copy(barcode = cleanScanned) else it
            }
        }
        val freshDose = _doseEvents.value.find { it.id == doseId } ?: dose
        val med = _medications.value.find { it.id == freshDose.medicationId }
        // The medication's barcode wins over the copy on the dose; the dose's value is used only
        // when the medication has none.
        val expected = med?.barcode?.takeIf { it.isNotBlank() } ?: freshDose.barcode

        // For example, expected 04001234 and scanned 4001234 match through sameCode, while the
        // literal WRONG_MED_CODE always fails. The error shows the last five characters of both
        // codes.
        val isMismatch = cleanScanned == "WRONG_MED_CODE" ||
            (verificationType == VerificationType.BARCODE && !sameCode(cleanScanned, expected))

        if (isMismatch) {
            return BarcodeVerificationResult.Error(
                "ეს ${verificationType.georgianTitle} სხვა წამალს ეკუთვნის და არა ${freshDose.medicationName}-ს. " +
                        "სცადეთ თავიდან. (წაკითხული: ${cleanScanned.takeLast(5)}, " +
                        "დამახსოვრებული: ${expected.trim().takeLast(5)})"
            )
        }

        // Считаем приём подтверждённым, обрезаем остаток и рассчитываем запас дней
        var updatedRemainingDays = 0
        // If the medication no longer exists, the dose is still confirmed, and Success reports 0
        // pills, 0 days and no refill alert.
        var needsRefill = false
        var updatedTotalPills = 0

        val allMeds = _medications.value.toMutableList()
        val medIndex = allMeds.indexOfFirst { it.id == freshDose.medicationId }
        if (medIndex != -1) {
            val currentMed = allMeds[medIndex]
            // For example, 10 pills at 2 per dose leave 8; remaining days and the refill flag come
            // from that updated count.
            val pillsAfterTaking = (currentMed.totalPills - currentMed.pillsPerDose).coerceAtLeast(0)
            val updatedMed = currentMed.copy(totalPills = pillsAfterTaking)
            allMeds[medIndex] = updatedMed
            _medications.value = allMeds

            updatedTotalPills = updatedMed.totalPills
            updatedRemainingDays = updatedMed.getRemainingDays()
            needsRefill = updatedMed.isRefillNeeded()
        }

        // Обновляем статус дозы
        val allEvents = _doseEvents.value.toMutableList()
        val eventIndex = allEvents.indexOfFirst { it.id == doseId }
        if (eventIndex != -1) {
            allEvents[eventIndex] = allEvents[eventIndex].copy(
                status = DoseStatus.CONFIRMED_TAKEN,
                confirmedTimeMs = System.currentTimeMillis()
            )
            _doseEvents.value = allEvents
        }

        _activeAlarm.value = _doseEvents.value.firstOrNull { it.status == DoseStatus.ALARMING }

        // Устройство пациента фиксирует приём на сервере; кабинет видит зелёную
        // метку при следующей синхронизации. Самоуход — в локальный журнал.
        val takenAt = System.currentTimeMillis()
        // Patient devices send an encrypted event. In self mode the mark is keyed to takenAt's
        // local day, which applyServerData checks. Caregivers only push the new stock.
        if (_userAccount.value.role == UserRole.ELDERLY) {
            reportDoseTaken(freshDose, takenAt)
        } else if (_selfMode.value) {
            DeviceSessionStore.addSelfTaken(selfKey(freshDose.medicationId, freshDose.scheduledTime, takenAt))
            schedulePush() // счётчик остатка — на сервер
        } else {
            schedulePush()
        }

        return BarcodeVerificationResult.Success(
            medicationName = freshDose.medicationName,
            remainingPills = updatedTotalPills,
            remainingDays = updatedRemainingDays,
            refillAlertTriggered = needsRefill
        )
    }

    fun verifyBarcodeAndConfirm(doseId: String, scannedBarcode: String): BarcodeVerificationResult {
        return verifyDoseItem(doseId, VerificationType.BARCODE, scannedBarcode)
    }

    /** Пропуск дозы на устройстве пациента — шифруется и ставится в очередь отправки. */
    private fun reportDoseMissed(dose: DoseEvent) {
        // Like reportDoseTaken, but the id carries the m- prefix that readers skip when collecting
        // taken doses, and it is not added to the taken set.
        val key = deviceKey ?: return
        val now = System.currentTimeMillis()
        val day = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(java.util.Date(now))
        val id = "m-" + E2e.eventId(dose.medicationId, day, dose.scheduledTime).removePrefix("d-")
        val body = JSONObject()
            .put("medicationId", dose.medicationId)
            .put("scheduledTime", dose.scheduledTime)
            .put("status", "MISSED")
            .put("missedTimeMs", now)
            .toString()
        val blob = E2e.encrypt(key, body, "evt:$devicePid:$id")
        DeviceSessionStore.addPending(id, blob)
        coroutineScope.launch {
            try {
                val r = RetrofitClient.apiService.e2eDeviceEvent(EventBody(id, blob))
                if (r.isSuccessful || r.code() == 400) DeviceSessionStore.removePending(id)
            } catch (_: IOException) {
                // остаётся в очереди до следующей синхронизации
            }
        }
    }

    fun triggerEscalation(doseId: String) {
        // An unknown id does nothing, and in self mode the dose is only marked MISSED. Otherwise a
        // missed event is reported, which needs deviceKey and so only goes out from a patient
        // device. An alert naming the primary or first caregiver is prepended to the history and
        // shown as a pop-up except on patient devices. The dose becomes ESCALATED, and the next
        // ALARMING dose, if any, becomes active.
        val dose = _doseEvents.value.find { it.id == doseId } ?: return
        // Самоуход: без уведомлений — пропуск пишется в локальное состояние и всё.
        if (_selfMode.value) {
            _doseEvents.value = _doseEvents.value.map {
                if (it.id == doseId) it.copy(status = DoseStatus.MISSED, escalatedTimeMs = System.currentTimeMillis()) else it
            }
            _activeAlarm.value = _doseEvents.value.firstOrNull { it.status == DoseStatus.ALARMING }
            _latestToastMessage.value = "დოზა გამოტოვებულად ჩაიწერა: ${dose.medicationName}"
            return
        }
        // Сигнал опекуну через сервер
        reportDoseMissed(dose)
        val caregiver = _caregivers.value.firstOrNull { it.isPrimary } ?: _caregivers.value.firstOrNull()
        val caregiverName = caregiver?.name ?: "ოჯახის წევრი"
        val caregiverPhone = caregiver?.phoneNumber ?: ""
        val patient = _patients.value.find { it.id == _selectedPatientId.value }
        val patientName = patient?.name ?: "პაციენტი"
        
        val alertMsg = "ნუნუ: $patientName წამალს 15 წუთია არ იღებს: ${dose.medicationName} (${dose.dosage})."
        
        val newAlert = EscalationAlert(
            UUID.randomUUID().toString(),
            dose.medicationName,
            dose.dosage,
            System.currentTimeMillis(),
            caregiverName,
            caregiverPhone,
            "Push",
            alertMsg
        )

        _escalationAlerts.update { listOf(newAlert) + it }
        // На устройстве пациента окно эскалации не показывается — его видит кабинет.
        if (_userAccount.value.role != UserRole.ELDERLY) {
            _activeEscalationPopUp.value = newAlert
        }

        // The dose goes to ESCALATED status
        _doseEvents.update { list ->
            list.map { e ->
                if (e.id == doseId) e.copy(status = DoseStatus.ESCALATED, escalatedTimeMs = System.currentTimeMillis()) 
                else e
            }
        }
        
        _activeAlarm.value = _doseEvents.value.firstOrNull { it.status == DoseStatus.ALARMING }

        _latestToastMessage.value = "15 წუთი გავიდა. მზრუნველს შეტყობინება გაეგზავნა"
    }

    /**
     * A medication without patientId goes to the selected patient; if none is selected it stays
     * blank, and belongsTo counts it as the first patient's. Doses for each scheduled time are
     * added with fresh ids, and the change is pushed.
     */
    fun addMedication(newMed: Medication) {
        val assigned = newMed.copy(
            patientId = newMed.patientId.ifBlank { _selectedPatientId.value }
        )
        _medications.update { it + assigned }

        // Spawn dose events for this medication schedule
        val newDoses = assigned.scheduledTimes.map { time ->
            DoseEvent(
                UUID.randomUUID().toString(),
                assigned.id,
                assigned.name,
                assigned.dosage,
                assigned.barcode,
                time,
                assigned.instructions,
                DoseStatus.PENDING
            )
        }
        _doseEvents.update { current -> current + newDoses }
        schedulePush()

        _latestToastMessage.value = "ახალი წამალი '${assigned.name}' დამატებულია"
    }

    // ---- Add Alternative Caregiver ----

    fun addCaregiver(caregiver: CaregiverContact) {
        _caregivers.update { it + caregiver }
        _latestToastMessage.value = "მზრუნველი '${caregiver.name}' დამატებულია"
    }

    // ---- Remove Caregiver ----

    fun removeCaregiver(caregiverId: String) {
        _caregivers.update { it.filter { it.id != caregiverId } }
    }

    // ---- Change Subscription Tier ----

    fun setSubscriptionTier(tier: SubscriptionTier) {
        _subscriptionTier.value = tier
    }
}
