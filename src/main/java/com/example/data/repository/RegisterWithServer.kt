/*
 * Registers an account with the server and, when the response carries a token, sets up this device
 * as signed in with one new patient profile and a new E2E master key. Any previous patients,
 * medications and dose events are replaced. Setup finishes by calling onSuccess and then
 * schedulePush. Any other response, or an exception, only sets the toast message.
 */
package com.example.data.repository

import com.example.crypto.E2e
import com.example.data.DeviceSessionStore
import com.example.data.model.PatientProfile
import com.example.data.model.UserAccount
import com.example.medconfirm.network.RegisterRequest
import com.example.medconfirm.network.RetrofitClient
import java.util.UUID

/** Create a server-side account, then create the first patient
 *  profile locally and a new E2E master key for the account. */
internal suspend fun registerWithServer(email: String, password: String, caregiverName: String, inviteCode: String,
                               repository: MedConfirmRepository, forSelf: Boolean, patientNickname: String, onSuccess: (UserAccount, PatientProfile) -> Unit) {
    try {
        val response = RetrofitClient.apiService.register(
            RegisterRequest(email.trim(), password, caregiverName.trim(), inviteCode.trim())
        )
        val body = response.body()
        // A success status whose body has no token is treated as a failure and goes to the error
        // branch.
        if (response.isSuccessful && body != null && body.token != null) {
            RetrofitClient.setAuthToken(body.token)
            val serverAccount = repository.accountFromServer(body, email.trim())
            // Admin accounts get no stored caregiver session. A blank server email falls back to
            // the trimmed input.
            if (!serverAccount.isAdmin) DeviceSessionStore.saveCaregiverSession(body.token, serverAccount.email.ifBlank { email.trim() })

            // Create the first patient profile (self-mode or first patient)
            // Blank input falls back to a fixed default label, chosen by mode.
            val finalNickname = if (forSelf) caregiverName.trim().ifBlank { "მე" } else
                patientNickname.trim().ifBlank { "პაციენტი" }
            val newPatient = PatientProfile(
                id = UUID.randomUUID().toString(), name = finalNickname, age = 0,
                relation = "", primaryCaregiverName = caregiverName.trim(),
                emergencyPhone = "", pairingCode = "",
                chronicConditions = emptyList(), monthlyPriceUsd = 4.99
            )
            repository._patients.value = listOf(newPatient)
            repository._medications.value = emptyList()
            repository._doseEvents.value = emptyList()
            repository._selectedPatientId.value = newPatient.id
            repository._userAccount.value = serverAccount.copy(activePatientId = newPatient.id)

            // E2E: master key bound to the account
            repository.keyFor(newPatient.id)
            // The key is saved under serverAccount.email, without the blank-email fallback that
            // the session line above uses.
            val masterKey = E2e.randomKey()
            DeviceSessionStore.saveMaster(serverAccount.email, masterKey)
            repository.masterKey = masterKey
            repository._recoveryText.value = E2e.recoveryText(masterKey)
            // This is set after _recoveryText, so anything observing the key state finds the text
            // already filled in.
            repository._keyState.value = KeyState.SHOW_RECOVERY

            repository.setSelfMode(forSelf)
            repository._authState.value = AuthState.AUTHENTICATED
            repository._latestToastMessage.value = "ანგარიში შეიქმნა"
            // onSuccess reads _userAccount back, so the callback gets the copy whose
            // activePatientId is the new patient.
            onSuccess(repository._userAccount.value, newPatient)
            repository.schedulePush()
        } else {
            // A regex takes the first "error" string value from the JSON error body; for example,
            // {"error": "bad code"} gives bad code. A missing body, no match or a read exception
            // gives null, and the fixed fallback message is used.
            val msg = try { Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(response.errorBody()?.string() ?: "")?.groupValues?.get(1) } catch (e: Exception) { null }
            repository._latestToastMessage.value = msg ?: "რეგისტრაცია ვერ შესრულდა"
        }
    } catch (e: Exception) { repository._latestToastMessage.value = repository.networkMessage(e) }
}
