package com.example.data.repository

import com.example.data.DeviceSessionStore
import com.example.medconfirm.network.EventBody
import com.example.medconfirm.network.RetrofitClient

/** Send an encrypted dose event from the caregiver device;
 *  clear the pending entry on success. */
internal suspend fun reportDoseTaken(eventId: String, encryptedBlob: String) {
    try {
        val r = RetrofitClient.apiService.e2eDeviceEvent(EventBody(eventId, encryptedBlob))
        // A non-2xx reply, like an exception, leaves the event pending. Only success removes it.
        if (r.isSuccessful) DeviceSessionStore.removePending(eventId)
    } catch (e: Exception) { /* stays pending */ }
}
