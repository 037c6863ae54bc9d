/*
 * Reports scheduled doses that rang but were not marked taken. onAlarm records a RINGING entry and
 * queues a delayed, network-bound Worker, whose doWork calls run. run decrypts the cached plan
 * with the device key, matches each ringing entry older than the missed window to medications
 * scheduled at that time, skips doses already taken, and sends an encrypted MISSED event per
 * remaining dose. Entries are kept in DeviceSessionStore between calls, and run's boolean decides
 * whether WorkManager retries.
 */
package com.example.alarm

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.crypto.E2e
import com.example.data.DeviceSessionStore
import com.example.data.model.DoseEvent
import com.example.medconfirm.network.EventBody
import com.example.medconfirm.network.RetrofitClient
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * 漏服兜底上报。
 *
 * 闹钟响铃时登记 RINGING，延迟后由 Worker 检查：用设备密钥在本地解密缓存的用药计划，
 * 响铃超过 15 分钟仍未标记服药的剂次，加密后上报 MISSED 事件。
 */
object MissedBackup {

    private const val DELAY_MINUTES = 16L
    // 论文口径：响铃后 15 分钟仍未服药判为漏服
    private const val MISSED_AFTER_MS = DoseEvent.ESCALATION_WINDOW_MILLIS

    /** 闹钟响铃时登记 RINGING，延迟 16 分钟跑 Worker（需联网） */
    fun onAlarm(context: Context, time: String) {
        DeviceSessionStore.init(context)
        // Without a device key, nothing is recorded or scheduled.
        if (DeviceSessionStore.deviceKey() == null) return
        DeviceSessionStore.addRinging(time, System.currentTimeMillis())

        val request = OneTimeWorkRequestBuilder<Worker>()
            .setInitialDelay(DELAY_MINUTES, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        // The unique name per time with REPLACE means a repeat alarm for the same time cancels the
        // pending job and restarts the delay.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "missed_backup_$time", ExistingWorkPolicy.REPLACE, request
        )
    }

    class Worker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        /**
         * True from run ends the work; false or any exception schedules a retry.
         */
        override suspend fun doWork(): ListenableWorker.Result =
            try {
                // 出现任何异常就 retry 继续等
                if (run(applicationContext)) Result.success() else Result.retry()
            } catch (_: Exception) {
                Result.retry()
            }
    }

    /**
     * 逐条 RINGING：响铃超过 15 分钟后，对该时间点下未标记服药的药品上报 MISSED，目标服药日用【响铃日】。
     * 会话信息缺失或计划无法解密时直接放弃。
     * @return false 表示需要 WorkManager 重试（网络错误或服务端暂态错误）。
     */
    suspend fun run(context: Context): Boolean {
        DeviceSessionStore.init(context)
        // A missing session value returns true, so the work ends without retry.
        val key = DeviceSessionStore.deviceKey() ?: return true
        val pid = DeviceSessionStore.devicePid() ?: return true
        val token = DeviceSessionStore.token() ?: return true
        val cache = DeviceSessionStore.cachedDevice() ?: return true

        // 本地解密缓存的设备数据，取用药计划
        val meds: JSONArray? = try {
            // The "pat:$pid" label passed to decrypt ties the blob to this patient; a null result
            // also ends without retry.
            val plain = E2e.decrypt(key, JSONObject(cache).optString("blob"), "pat:$pid") ?: return true
            JSONObject(plain).optJSONArray("medications")
        } catch (_: Exception) {
            null
        }
        if (meds == null) return true

        RetrofitClient.setAuthToken(token)
        val nowMs = System.currentTimeMillis()
        val taken = DeviceSessionStore.takenIds()

        // 每条 RINGING 记录格式为 "时间|响铃毫秒"
        for (entry in DeviceSessionStore.ringing()) {
            val time = entry.substringBefore("|")
            // For "08:00|1000", time is "08:00" and start is 1000; a non-numeric start drops the
            // entry.
            val start = entry.substringAfter("|").toLongOrNull()
            if (start == null) {
                DeviceSessionStore.removeRinging(time)
                continue
            }
            // Entries still inside the window are skipped and stay stored for a later run.
            if (nowMs - start < MISSED_AFTER_MS) continue

            // The day comes from the ring moment in the device's default time zone, not from the
            // current time.
            val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(start))
            for (i in 0 until meds.length()) {
                val m = meds.optJSONObject(i) ?: continue
                val times = m.optJSONArray("scheduledTimes") ?: continue
                // A medication counts only if a scheduledTimes string equals the ring's time
                // exactly.
                if ((0 until times.length()).none { times.optString(it) == time }) continue

                val medId = m.optString("id")
                val doseId = E2e.eventId(medId, day, time)
                if (doseId in taken) continue

                // "d-abc" becomes "m-abc", so the MISSED id follows the dose id.
                val id = "m-" + doseId.removePrefix("d-")
                val missedAt = start + MISSED_AFTER_MS
                val body = JSONObject()
                    .put("medicationId", medId)
                    .put("scheduledTime", time)
                    .put("status", "MISSED")
                    .put("missedTimeMs", missedAt)
                    .toString()
                // The "evt:$pid:$id" label binds the ciphertext to this patient and event id.
                val blob = E2e.encrypt(key, body, "evt:$pid:$id")
                val r = try {
                    RetrofitClient.apiService.e2eDeviceEvent(EventBody(id, blob))
                } catch (_: IOException) {
                    return false       // 网络不可达：等网络恢复后重试
                }
                // A 401 stops the whole run without retry, leaving this and later entries stored.
                if (r.code() == 401) return true
                // A 400 is treated as done; other failures return false so the run retries.
                if (!r.isSuccessful && r.code() != 400) return false
            }
            // Reached only when every matching dose was sent, already taken, or got a 400.
            DeviceSessionStore.removeRinging(time)
        }
        return true
    }
}
