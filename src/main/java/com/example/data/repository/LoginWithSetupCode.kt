/*
 * Redeems a caregiver's one-time setup token, which both signs in and supplies the master
 * encryption key. On success the session and master key are saved, key and auth state are
 * published, and a status check and sync follow; failures become toast messages.
 */
package com.example.data.repository

import com.example.crypto.E2e
import com.example.data.DeviceSessionStore
import com.example.data.model.UserAccount
import com.example.medconfirm.network.PairTokenBody
import com.example.medconfirm.network.RetrofitClient

/** Caregiver one-time setup code login. */
suspend fun MedConfirmRepository.loginWithSetupCode(
    setup: E2e.Pairing,
    onSuccess: (UserAccount) -> Unit
) {
    try {
        val resp = RetrofitClient.apiService.setupRedeem(PairTokenBody(setup.token))
        val body = resp.body()
        val jwt = body?.token
        val caregiverEmail = body?.email
        // A blank or absent email is rejected because it keys both the saved caregiver session and
        // the stored master key.
        if (resp.isSuccessful && body != null && jwt != null && !caregiverEmail.isNullOrBlank()) {
            RetrofitClient.setAuthToken(jwt)
            val account = accountFromServer(body, caregiverEmail)
            DeviceSessionStore.saveCaregiverSession(jwt, account.email)
            // The setup code both signs in and provides the master key.
            DeviceSessionStore.saveMaster(account.email, setup.key)
            // The master key and READY state are set before the account and AUTHENTICATED, so
            // anything reacting to sign-in finds the key available.
            masterKey = setup.key
            _keyState.value = KeyState.READY
            _userAccount.value = account
            _authState.value = AuthState.AUTHENTICATED
            _latestToastMessage.value = "მოგესალმებით, ${account.fullName}!"
            onSuccess(account)
            checkNodeServerStatus()
            syncWithServer(false)
        } else {
            // Only HTTP 429 gets the rate-limit text; every other failure is reported as an
            // invalid, expired or used code.
            _latestToastMessage.value = if (resp.code() == 429) {
                "ძალიან ბევრი მცდელობა. სცადეთ მოგვიანებით"
            } else {
                "კოდი არასწორია, ვადაგასულია ან უკვე გამოყენებულია. საიტზე ახალი QR კოდი შექმენით"
            }
        }
    } catch (e: Exception) {
        _latestToastMessage.value = networkMessage(e)
    }
}
