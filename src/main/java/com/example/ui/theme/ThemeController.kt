package com.example.ui.theme

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.mutableStateOf

/**
 * App-level theme state (default SYSTEM), persisted in SharedPreferences
 * "medconfirm_ui". State objects are Compose-state-backed: reading them from
 * a composable recomposes it on change.
 */
object ThemeController {
    private const val PREFS = "medconfirm_ui"
    private const val KEY_MODE = "theme_mode"

    private val modeState = mutableStateOf(ThemeMode.SYSTEM)
    private val systemDarkState = mutableStateOf(false)

    val mode: ThemeMode get() = modeState.value
    val systemDark: Boolean get() = systemDarkState.value

    val isDark: Boolean
        get() = when (mode) {
            ThemeMode.LIGHT -> false
            ThemeMode.DARK -> true
            ThemeMode.SYSTEM -> systemDark
        }

    /** Load the persisted mode and the current system UI mode. */
    fun init(context: Context) {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_MODE, null)
        // valueOf throws on an unknown name, and a missing key becomes "", which also throws.
        // runCatching turns both into SYSTEM, so stale or absent stored values cannot crash
        // startup.
        modeState.value = runCatching { ThemeMode.valueOf(raw ?: "") }
            .getOrDefault(ThemeMode.SYSTEM)
        // systemDark changes only when refreshSystem runs, so call it again after a configuration
        // change.
        refreshSystem(context)
    }

    /** Re-read the system light/dark state. */
    fun refreshSystem(context: Context) {
        // uiMode packs several flags. The mask keeps only the night bits, and
        // UI_MODE_NIGHT_UNDEFINED counts as light.
        val uiMode = context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK
        systemDarkState.value = uiMode == Configuration.UI_MODE_NIGHT_YES
    }

    /** Update state and persist. */
    fun setMode(context: Context, newMode: ThemeMode) {
        // State changes first, so the UI updates at once. apply() writes to disk asynchronously.
        modeState.value = newMode
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_MODE, newMode.name).apply()
    }

    /** Light ⇄ dark. */
    fun toggle(context: Context) {
        // Uses the resolved isDark, so toggling from SYSTEM always leaves SYSTEM for the explicit
        // opposite of what is shown.
        setMode(context, if (isDark) ThemeMode.LIGHT else ThemeMode.DARK)
    }
}
