/*
 * Sends one encrypted missed-dose event and removes its pending entry only on a successful
 * response. A failed response or a thrown exception leaves the entry pending.
 */
package com.example.data.repository

import com.example.data.DeviceSessionStore
import com.example.medconfirm.network.EventBody
import com.example.medconfirm.network.RetrofitClient

/** Report a 'missed' dose event.*/
internal suspend fun reportDoseMissed(eventId: String, encryptedBlob: String) {
    try {
        val r = RetrofitClient.apiService.e2eDeviceEvent(EventBody(eventId, encryptedBlob))
        if (r.isSuccessful) DeviceSessionStore.removePending(eventId)
    } catch (e: Exception) { /* stays pending */ }
}
