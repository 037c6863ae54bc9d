/*
 * Holds two shared theme helpers. One gives form fields their colours by passing the active
 * palette to authFieldColors. The other is a button that reads ThemeController.isDark and calls
 * ThemeController.toggle with the current context.
 */
package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.ui.auth.authFieldColors
import com.example.ui.theme.MedTheme
import com.example.ui.theme.ThemeController

/** The outlined field colours every form uses, from the active palette. */
@Composable
fun medConfirmTextFieldColors(): TextFieldColors = authFieldColors(MedTheme.c)

/** Switches light/dark and keeps the choice (ThemeController). */
@Composable
fun ThemeToggleButton(modifier: Modifier = Modifier) {
    // The context is read during composition because the onClick lambda cannot read a
    // CompositionLocal itself.
    val context = LocalContext.current
    // The icon shows the mode a tap will switch to: LightMode while dark is on, DarkMode
    // otherwise.
    val dark = ThemeController.isDark
    IconButton(onClick = { ThemeController.toggle(context) }, modifier = modifier) {
        Icon(
            imageVector = if (dark) Icons.Filled.LightMode else Icons.Filled.DarkMode,
            contentDescription = if (dark) "ნათელი თემა" else "მუქი თემა",
            tint = MedTheme.c.textStrong,
        )
    }
}
