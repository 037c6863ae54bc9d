package com.example.ui

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.example.medconfirm.network.RetrofitClient
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Checks GET {backend}/api/app-version and returns an update descriptor only
 *  when the server version is newer than the installed one and the URL is
 *  accepted. Any failure (offline / not configured / parse error) silently
 *  returns null. */
object UpdateChecker {
    suspend fun check(context: Context): AppUpdate? = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val base = RetrofitClient.currentBaseUrl.trimEnd(*charArrayOf('/'))
            if (base.isEmpty() || base.contains(".invalid")) return@withContext null

            conn = (URL("$base/api/app-version").openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000; readTimeout = 5000; requestMethod = "GET"
            }
            if (conn.responseCode != 200) return@withContext null

            val body = conn.inputStream.bufferedReader().use { it.readText() }.take(4096)
            val json = JSONObject(body)
            if (json.isNull("versionCode") || json.isNull("url")) return@withContext null

            val remoteVc = json.getLong("versionCode")
            val currentVc = PackageInfoCompat.getLongVersionCode(
                context.packageManager.getPackageInfo(context.packageName, 0)
            )
            if (remoteVc <= currentVc) return@withContext null

            // Accept an absolute https:// URL, a path relative to the configured
            // base, or an http:// URL only when the base itself is http://.
            val raw = json.getString("url")
            val httpsUrl = when {
                raw.startsWith("https://") -> raw
                raw.startsWith("/") -> base + raw
                raw.startsWith("http://") && base.startsWith("http://") -> raw
                else -> return@withContext null
            }
            AppUpdate(
                versionName = json.optString("versionName", "").take(20),
                versionCode = remoteVc,
                url = httpsUrl,
                notes = json.optString("notes", "").take(300),
            )
        } catch (e: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }
}
