/*
 * Resets a password using an emailed code. When the server returns a token, the user is signed in
 * at once: the token is installed, non-admins get a stored caregiver session, and the account and
 * AUTHENTICATED state are published. onSuccess is then called, followed by a server status check
 * and a sync without a toast.
 */
package com.example.data.repository

import com.example.data.DeviceSessionStore
import com.example.data.model.UserAccount
import com.example.medconfirm.network.ResetRequest
import com.example.medconfirm.network.RetrofitClient

internal suspend fun resetPassword(email: String, code: String, newPassword: String, repository: MedConfirmRepository,
                          onSuccess: (UserAccount) -> Unit) {
    try {
        val r = RetrofitClient.apiService.resetPassword(ResetRequest(email.trim(), code.trim(), newPassword))
        val body = r.body()
        // A successful status without a token counts as failure.
        if (r.isSuccessful && body != null && body.token != null) {
            RetrofitClient.setAuthToken(body.token)
            val acct = repository.accountFromServer(body, email.trim())
            // Admins get no stored caregiver session. A blank server email falls back to the
            // trimmed input.
            if (!acct.isAdmin) DeviceSessionStore.saveCaregiverSession(body.token, acct.email.ifBlank { email.trim() })
            repository._userAccount.value = acct
            repository._authState.value = AuthState.AUTHENTICATED
            repository._latestToastMessage.value = "პაროლი შეიცვალა"
            onSuccess(acct)
            // Both of these start only after onSuccess has returned.
            repository.checkNodeServerStatus()
            repository.syncWithServer(showToast = false)
        } else {
            val msg = try { Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(r.errorBody()?.string() ?: "")?.groupValues?.get(1) } catch (e: Exception) { null }
            repository._latestToastMessage.value = msg ?: "პაროლი ვერ შეიცვალა"
        }
    } catch (e: Exception) { repository._latestToastMessage.value = repository.networkMessage(e) }
}
