package com.example.ui.theme

/** LIGHT and DARK are explicit choices; SYSTEM follows the device. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
