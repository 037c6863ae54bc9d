package com.example.alarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.crypto.E2e
import com.example.data.DeviceSessionStore
import com.example.medconfirm.network.RetrofitClient
import org.json.JSONObject

/**
 * Caregiver-side check that a "check" push wakes: reads the account's events with the stored
 * caregiver session and master key, and notifies once for each missed ("m-") dose.
 */
object MissedDoseCheck {
    private const val CHANNEL = "missed_doses"

    /** @return the number of new notifications posted. */
    suspend fun check(context: Context): Int {
        DeviceSessionStore.init(context)
        val token = DeviceSessionStore.caregiverToken() ?: return 0
        val email = DeviceSessionStore.caregiverEmail() ?: return 0
        val master = DeviceSessionStore.master(email) ?: return 0
        RetrofitClient.authToken = RetrofitClient.authToken ?: token
        val d = RetrofitClient.apiService.e2eSync().body() ?: return 0
        val acct = d.account?.let { E2e.decrypt(master, it.blob, "acct") } ?: return 0
        val patients = JSONObject(acct).optJSONArray("patients") ?: return 0
        var posted = 0
        for (i in 0 until patients.length()) {
            val p = patients.getJSONObject(i)
            val pid = p.optString("id")
            val key = E2e.unb64(p.optString("key")) ?: continue
            val meds = d.patients.find { it.pid == pid }?.let { E2e.decrypt(key, it.blob, "pat:$pid") }
                ?.let { JSONObject(it).optJSONArray("medications") }
            for (ev in d.events) {
                if (ev.pid != pid || !ev.id.startsWith("m-") || DeviceSessionStore.wasNotified(ev.id)) continue
                val o = E2e.decrypt(key, ev.blob, "evt:$pid:${ev.id}")?.let { JSONObject(it) } ?: continue
                val medId = o.optString("medicationId")
                val medName = meds?.let { arr ->
                    (0 until arr.length()).map { arr.getJSONObject(it) }.firstOrNull { it.optString("id") == medId }?.optString("name")
                } ?: ""
                notify(context, ev.id, p.optString("name"), medName, o.optString("scheduledTime"))
                DeviceSessionStore.markNotified(ev.id)
                posted++
            }
        }
        return posted
    }

    /** Queues the same check with WorkManager. */
    fun checkNow(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "missed_dose_check", ExistingWorkPolicy.REPLACE, OneTimeWorkRequestBuilder<Worker>().build()
        )
    }

    class Worker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result =
            try { check(applicationContext); Result.success() } catch (_: Exception) { Result.retry() }
    }

    private fun notify(context: Context, id: String, patient: String, med: String, time: String) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "გამოტოვებული დოზები", NotificationManager.IMPORTANCE_HIGH))
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle("$patient: დოზა გამოტოვებულია")
            .setContentText("$med ($time) — 15 წუთია არ მიუღია")
            .setAutoCancel(true)
            .build()
        nm.notify(id.hashCode(), n)
    }
}
