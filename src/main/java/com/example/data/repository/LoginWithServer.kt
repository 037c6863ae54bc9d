/*
 * Signs a user in with email and password, installs the returned JWT, publishes the account and
 * AUTHENTICATED state, then starts a server status check and a sync. The trimmed email is sent and
 * also serves as the fallback account email.
 */
package com.example.data.repository

import com.example.data.DeviceSessionStore
import com.example.data.model.UserAccount
import com.example.medconfirm.network.LoginRequest
import com.example.medconfirm.network.RetrofitClient

suspend fun MedConfirmRepository.loginWithServer(
    email: String,
    password: String,
    onSuccess: (UserAccount) -> Unit
) {
    try {
        val response = RetrofitClient.apiService.login(LoginRequest(email.trim(), password))
        val body = response.body()
        val jwt = body?.token
        if (response.isSuccessful && body != null && jwt != null) {
            RetrofitClient.setAuthToken(jwt)
            val account = accountFromServer(body, email.trim())
            // Only non-admin accounts are saved to DeviceSessionStore; an admin login is held in
            // the client token and _userAccount only.
            if (!account.isAdmin) {
                DeviceSessionStore.saveCaregiverSession(jwt, account.email.ifBlank { email.trim() })
            }
            _userAccount.value = account
            _authState.value = AuthState.AUTHENTICATED
            _latestToastMessage.value = if (account.isAdmin) {
                "ადმინისტრატორი შესულია სისტემაში"
            } else {
                "მოგესალმებით, ${account.fullName}!"
            }
            // The callback runs before the status check and sync, so the caller is notified
            // without waiting on them.
            onSuccess(account)
            checkNodeServerStatus()
            syncWithServer(false)
        } else {
            // Any failed response or missing token, 429 included, is reported as wrong email or
            // password.
            _latestToastMessage.value = "ელ-ფოსტა ან პაროლი არასწორია"
        }
    } catch (e: Exception) {
        _latestToastMessage.value = networkMessage(e)
    }
}
