/*
 * Keeps a device's session data in one encrypted SharedPreferences file named "device_session":
 * the auth token, device id and key, a cached device JSON, per-email master keys, the server URL,
 * a caregiver session, a self-mode flag and several string sets. init must succeed once before
 * anything is stored. Until then, reads return null, empty or false, and writes do nothing. Byte
 * arrays are kept as Base64 text through E2e.b64 and E2e.unb64. List-like data is kept in string
 * sets, and each add or remove reads the whole set, copies it, changes the copy and writes it
 * back.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.example.crypto.E2e

/** Encrypted on-device storage for the device session; every call is a no-op or empty until [init] succeeds. */
object DeviceSessionStore {
    /**
     * Stays unassigned when encrypted storage cannot be created, so every member checks
     * isInitialized before using it.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Only the first successful call builds the store; later calls return at once and ignore the
     * context they are given.
     */
    fun init(context: Context) {
        if (::prefs.isInitialized) return
        // If creating the MasterKey or the encrypted prefs throws, init returns before assigning
        // prefs, so a later call can try again.
        prefs = try {
            EncryptedSharedPreferences.create(
                context, "device_session",
                MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (_: Exception) { return }
    }
    fun token(): String? = if (::prefs.isInitialized) prefs.getString("token", null) else null
    fun devicePid(): String? = if (::prefs.isInitialized) prefs.getString("pid", null) else null
    /**
     * The key is saved by saveDevice as Base64 under "pkey" and decoded here back to bytes.
     */
    fun deviceKey(): ByteArray? = if (::prefs.isInitialized) prefs.getString("pkey", null)?.let { E2e.unb64(it) } else null
    fun cachedDevice(): String? = if (::prefs.isInitialized) prefs.getString("cache", null) else null

    /** Master keys, stored per lowercased email. */
    fun master(email: String): ByteArray? {
        if (!::prefs.isInitialized) return null
        val key = "master:" + email.lowercase()
        return prefs.getString(key, null)?.let { E2e.unb64(it) }
    }
    fun saveMaster(email: String, key: ByteArray) {
        if (!::prefs.isInitialized) return
        prefs.edit()?.putString("master:" + email.lowercase(), E2e.b64(key))?.apply()
    }
    fun removeMaster(email: String) {
        if (!::prefs.isInitialized) return
        prefs.edit()?.remove("master:" + email.lowercase())?.apply()
    }
    fun saveToken(token: String) { if (::prefs.isInitialized) prefs.edit()?.putString("token", token)?.apply() }
    /**
     * Token, pid and key go into one editor, so all three are applied together.
     */
    fun saveDevice(token: String, pid: String, key: ByteArray) { if (::prefs.isInitialized) prefs.edit()?.putString("token", token)?.putString("pid", pid)?.putString("pkey", E2e.b64(key))?.apply() }
    fun saveDeviceCache(json: String) { if (::prefs.isInitialized) prefs.edit()?.putString("cache", json)?.apply() }

    /** Pending entries "id|blob", at most one per id. */
    fun pending(): List<String> = if (::prefs.isInitialized) prefs.getStringSet("pending", emptySet())?.toList() ?: emptyList() else emptyList()
    fun addPending(id: String, blob: String) {
        if (!::prefs.isInitialized) return
        // The set from getStringSet is copied before it is changed, as SharedPreferences requires
        // that the returned set not be modified.
        val s = prefs.getStringSet("pending", emptySet())?.toMutableSet() ?: return
        // Matching on "$id|" keeps one entry per id without touching similar ids: with id "7",
        // "7|old" is removed but "70|x" stays.
        s.removeAll { it.startsWith("$id|") }
        s.add("$id|$blob")
        prefs.edit()?.putStringSet("pending", s)?.apply()
    }
    fun removePending(id: String) {
        if (!::prefs.isInitialized) return
        val s = prefs.getStringSet("pending", emptySet())?.toMutableSet() ?: return
        s.removeAll { it.startsWith("$id|") }
        prefs.edit()?.putStringSet("pending", s)?.apply()
    }

    /** Ringing entries "time|startMs", at most one per time. */
    fun ringing(): List<String> = if (::prefs.isInitialized) prefs.getStringSet("ringing", emptySet())?.toList() ?: emptyList() else emptyList()
    fun addRinging(time: String, startMs: Long) {
        if (!::prefs.isInitialized) return
        val s = prefs.getStringSet("ringing", emptySet())?.toMutableSet() ?: return
        // startMs is stored as decimal text after the bar, so addRinging("08:00", 1000) stores
        // "08:00|1000" in place of any earlier "08:00|…" entry.
        s.removeAll { it.startsWith("$time|") }
        s.add("$time|$startMs")
        prefs.edit()?.putStringSet("ringing", s)?.apply()
    }
    fun removeRinging(time: String) {
        if (!::prefs.isInitialized) return
        val s = prefs.getStringSet("ringing", emptySet())?.toMutableSet() ?: return
        s.removeAll { it.startsWith("$time|") }
        prefs.edit()?.putStringSet("ringing", s)?.apply()
    }

    /** Taken ids; cut down to 120 once more than 200 are stored. */
    fun takenIds(): Set<String> = if (::prefs.isInitialized) prefs.getStringSet("taken_ids", emptySet()) ?: emptySet() else emptySet()
    fun addTaken(id: String) {
        if (!::prefs.isInitialized) return
        val s = prefs.getStringSet("taken_ids", emptySet())?.toMutableSet() ?: return
        s.add(id)
        // On the 201st id, 120 entries are kept in the set's iteration order, and the early return
        // skips the unpruned write below.
        if (s.size > 200) { val keep = s.toList().takeLast(120).toMutableSet(); prefs.edit()?.putStringSet("taken_ids", keep)?.apply(); return }
        prefs.edit()?.putStringSet("taken_ids", s)?.apply()
    }

    fun serverUrl(): String? = if (::prefs.isInitialized) prefs.getString("server_url", null) else null
    /** Persist the server URL. */
    fun saveServerUrl(url: String) {
        if (::prefs.isInitialized) prefs.edit()?.putString("server_url", url)?.apply()
    }

    // --- Caregiver session, stored under its own keys apart from the device session. ---
    fun caregiverToken(): String? = if (::prefs.isInitialized) prefs.getString("cg_token", null) else null
    fun caregiverEmail(): String? = if (::prefs.isInitialized) prefs.getString("cg_email", null) else null
    fun saveCaregiverSession(token: String, email: String) {
        // The email is lowercased here, the same way the master-key entries are.
        if (::prefs.isInitialized) prefs.edit()?.putString("cg_token", token)?.putString("cg_email", email.lowercase())?.apply()
    }
    fun clearCaregiverSession() {
        if (::prefs.isInitialized) prefs.edit()?.remove("cg_token")?.remove("cg_email")?.apply()
    }

    /** Self-mode flag; false by default. */
    fun selfMode(): Boolean = if (::prefs.isInitialized) prefs.getBoolean("self_mode", false) else false
    fun saveSelfMode(on: Boolean) {
        if (::prefs.isInitialized) prefs.edit()?.putBoolean("self_mode", on)?.apply()
    }

    /** Self-mode taken keys; once more than 200, only the 120 highest in sort order are kept. */
    fun selfTaken(): Set<String> = if (::prefs.isInitialized) prefs.getStringSet("self_taken", emptySet()) ?: emptySet() else emptySet()
    fun addSelfTaken(key: String) {
        if (!::prefs.isInitialized) return
        val s = prefs.getStringSet("self_taken", emptySet())?.toMutableSet() ?: return
        s.add(key)
        // Sorting first makes the pruning predictable: keys that sort after the others survive, so
        // the 120 largest strings of the 201 remain.
        if (s.size > 200) { val keep = s.toList().sorted().takeLast(120).toMutableSet(); prefs.edit()?.putStringSet("self_taken", keep)?.apply(); return }
        prefs.edit()?.putStringSet("self_taken", s)?.apply()
    }

    /** Ids already notified; cut down to 200 once more than 300 are stored. Not removed by [clear]. */
    fun wasNotified(id: String): Boolean = ::prefs.isInitialized && prefs.getStringSet("notified", emptySet())?.contains(id) == true
    fun markNotified(id: String) {
        if (!::prefs.isInitialized) return
        val s = prefs.getStringSet("notified", emptySet())?.toMutableSet() ?: return
        s.add(id)
        // The limit here is 300. Once the set passes it, 200 ids are kept in iteration order, so
        // an id dropped here makes wasNotified false again.
        if (s.size > 300) { val keep = s.toList().takeLast(200).toMutableSet(); prefs.edit()?.putStringSet("notified", keep)?.apply(); return }
        prefs.edit()?.putStringSet("notified", s)?.apply()
    }
    /**
     * Master keys, server_url, the caregiver keys and notified ids are left in place; only the
     * device session, cache, pending, ringing, taken and self-mode data are removed.
     */
    fun clear() { if (::prefs.isInitialized) prefs.edit()?.remove("token")?.remove("pid")?.remove("pkey")?.remove("cache")?.remove("pending")?.remove("ringing")?.remove("taken_ids")?.remove("self_mode")?.remove("self_taken")?.apply() }
}
