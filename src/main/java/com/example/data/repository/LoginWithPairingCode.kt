/*
 * Redeems a scanned pairing token and, only if the returned blob and events can be applied with
 * the pairing key, turns this device into a patient session. The JWT becomes the client's auth
 * token, DeviceSessionStore keeps the token, patient id, key and a cache made from blob and
 * events, and the first patient goes to onSuccess. Every failure ends in a toast message, not a
 * callback.
 */
package com.example.data.repository

import com.example.crypto.E2e
import com.example.data.DeviceSessionStore
import com.example.data.model.PatientProfile
import com.example.medconfirm.network.PairTokenBody
import com.example.medconfirm.network.RetrofitClient

/** Device pairing: redeem the scanned code, store the session and cache, report the first patient. */
suspend fun MedConfirmRepository.loginWithPairingCode(
    pairing: E2e.Pairing,
    onSuccess: (PatientProfile) -> Unit
) {
    try {
        val resp = RetrofitClient.apiService.e2ePair(PairTokenBody(pairing.token))
        val body = resp.body()
        val jwt = body?.token
        val pid = body?.pid
        val blob = body?.blob
        // A successful response that lacks the token, pid or blob is handled exactly like a
        // rejected code.
        if (resp.isSuccessful && body != null && jwt != null && pid != null && blob != null) {
            // Nothing is authenticated or saved unless applyDevicePayload returns true, so a false
            // result leaves no stored session behind.
            if (applyDevicePayload(pid, pairing.key, blob, body.events)) {
                RetrofitClient.setAuthToken(jwt)
                DeviceSessionStore.saveDevice(jwt, pid, pairing.key)
                DeviceSessionStore.saveDeviceCache(deviceCacheJson(blob, body.events))
                // first() throws if _patients is empty, and the catch below then shows that error
                // through networkMessage.
                val shown = _patients.value.first()
                _latestToastMessage.value = "მოწყობილობა დაკავშირებულია: ${shown.name}"
                onSuccess(shown)
            } else {
                _latestToastMessage.value = "მონაცემების გაშიფვრა ვერ მოხერხდა. QR კოდი თავიდან აჩვენეთ"
            }
        } else {
            // HTTP 429 gets the rate-limit message; any other failure, including a 2xx with
            // missing fields, gets the invalid-or-used-code message.
            _latestToastMessage.value = if (resp.code() == 429) {
                "ძალიან ბევრი მცდელობა. სცადეთ მოგვიანებით"
            } else {
                "კოდი არასწორია ან უკვე გამოყენებულია. მზრუნველმა ახალი QR კოდი უნდა აჩვენოს"
            }
        }
    } catch (e: Exception) {
        _latestToastMessage.value = networkMessage(e)
    }
}
