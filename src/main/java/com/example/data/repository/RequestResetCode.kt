/*
 * Asks the server to send a password reset code to the trimmed email. The result is reported only
 * through the repository toast message.
 */
package com.example.data.repository

import com.example.medconfirm.network.ResetCodeRequest
import com.example.medconfirm.network.RetrofitClient

internal suspend fun requestResetCode(email: String, repository: MedConfirmRepository) {
    try {
        val r = RetrofitClient.apiService.requestResetCode(ResetCodeRequest(email.trim()))
        if (r.isSuccessful) {
            repository._latestToastMessage.value = "თუ ანგარიში არსებობს, კოდი ელ-ფოსტაზე გაიგზავნა"
        } else {
            // Error text from the server's JSON body takes priority over the fixed fallback.
            // Network exceptions are turned into a message by networkMessage.
            val msg = try { Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(r.errorBody()?.string() ?: "")?.groupValues?.get(1) } catch (e: Exception) { null }
            repository._latestToastMessage.value = msg ?: "კოდის გაგზავნა ვერ მოხერხდა"
        }
    } catch (e: Exception) { repository._latestToastMessage.value = repository.networkMessage(e) }
}
