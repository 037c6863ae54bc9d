package com.example.ui.theme

/** App-wide palette accessor: `MedTheme.c.xxx`, reactive to [ThemeController]. */
object MedTheme {
    /**
     * This is a getter, so each read re-checks isDark, which reads Compose state, and callers
     * recompose on a mode change.
     */
    val c: MedPalette get() = if (ThemeController.isDark) DarkPalette else LightPalette
}
