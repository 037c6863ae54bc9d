package com.example.alarm

import android.content.Context
import android.util.Log
import com.example.data.DeviceSessionStore
import com.example.medconfirm.network.RetrofitClient
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Nunu's wake-up channel. A Firebase data message with `type == "check"` runs the
 * MissedDoseCheck right away; the push token of this install is registered with the server.
 */
class NunuMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Every other message type is ignored.
        if (message.data["type"] != "check") return
        // Run the check inline on the wake-up the push gave us; the queued check is
        // only the fallback for when this fast path throws.
        try {
            runBlocking { MissedDoseCheck.check(applicationContext) }
        } catch (e: Exception) {
            Log.w("Nunu", "wake-up check failed, falling back to a queued check", e)
            MissedDoseCheck.checkNow(applicationContext)
        }
    }

    override fun onNewToken(token: String) = register(applicationContext, token)

    companion object {
        /** Fetch this install's FCM token and register it with the server. Best-effort;
         *  when no token can be obtained, the reason is reported instead. */
        fun registerCurrent(context: Context) {
            val app = context.applicationContext
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // FirebaseMessaging.getInstance() throws when no FirebaseApp exists, so this
                    // check gives the server a readable reason instead.
                    if (com.google.firebase.FirebaseApp.getApps(app).isEmpty()) {
                        report(app, "no firebase app (google-services.json missing in this build)")
                        return@launch
                    }
                    // Tasks.await blocks this IO thread for up to 20 seconds, and a timeout lands
                    // in the catch below as a reported failure.
                    val token = com.google.android.gms.tasks.Tasks.await(
                        FirebaseMessaging.getInstance().token, 20, java.util.concurrent.TimeUnit.SECONDS
                    )
                    // A null or blank token is neither registered nor reported.
                    if (!token.isNullOrBlank()) register(app, token)
                } catch (e: Exception) {
                    Log.w("Nunu", "push token not available", e)
                    // Send the failure reason to the server so it can be diagnosed.
                    report(app, "${e.javaClass.simpleName}: ${e.message.orEmpty().take(120)}")
                }
            }
        }

        private fun report(context: Context, reason: String) {
            DeviceSessionStore.init(context)
            // An install that is not enrolled reports nothing, since the call needs the caregiver
            // token.
            val token = DeviceSessionStore.caregiverToken() ?: return
            try {
                // An existing auth token is kept; the caregiver token only fills it when it is
                // still null.
                RetrofitClient.authToken = RetrofitClient.authToken ?: token
                kotlinx.coroutines.runBlocking {
                    RetrofitClient.apiService.pushRegister(com.example.medconfirm.network.PushTokenBody(error = reason))
                }
            } catch (_: Exception) {}
        }

        private fun register(context: Context, token: String) {
            DeviceSessionStore.init(context)
            // A token that arrives before enrollment is dropped here, so registerCurrent has to
            // fetch it again later.
            if (DeviceSessionStore.caregiverToken() == null) return   // not enrolled yet
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    RetrofitClient.authToken = RetrofitClient.authToken
                        ?: DeviceSessionStore.caregiverToken()
                    RetrofitClient.apiService.pushRegister(
                        com.example.medconfirm.network.PushTokenBody(token = token)
                    )
                } catch (e: Exception) {
                    Log.w("Nunu", "push token registration failed", e)
                }
            }
        }
    }
}
