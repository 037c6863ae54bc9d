/*
 * Builds the app's Material 3 theme from the active MedTheme palette. MedConfirmTheme reads the
 * palette, maps its colors onto a dark or light ColorScheme, and passes that scheme, fixed corner
 * shapes and the shared typography to MaterialTheme. MyApplicationTheme only forwards to it.
 */
package com.example.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * The app's Material 3 theme host. The Material 3 ColorScheme is derived from
 * the [MedTheme] palette, so plain Material components follow the theme mode
 * as well.
 */
@Composable
fun MedConfirmTheme(content: @Composable () -> Unit) {
    // MedTheme.c reads ThemeController's Compose state, so a theme-mode change recomposes this
    // function and rebuilds the scheme.
    val p = MedTheme.c
    // The branch is picked by the palette's own isDark flag rather than by calling ThemeController
    // again.
    val scheme = if (p.isDark) {
        // Dark accents use the brighter Ink variants with navy as the color drawn on them. Any
        // role not named here keeps darkColorScheme's default.
        darkColorScheme(
            primary = p.primaryInk,
            onPrimary = p.navy,
            primaryContainer = p.primarySoft,
            onPrimaryContainer = p.onPrimarySoft,
            secondary = p.tealBright,
            onSecondary = p.navy,
            secondaryContainer = p.slate,
            onSecondaryContainer = p.text,
            tertiary = p.warningInk,
            background = p.bg,
            onBackground = p.textStrong,
            surface = p.surface,
            onSurface = p.textStrong,
            surfaceVariant = p.surfaceAlt,
            onSurfaceVariant = p.textMuted,
            error = p.dangerInk,
            onError = p.navy,
            errorContainer = p.dangerSoft,
            onErrorContainer = p.dangerText,
            outline = p.outlineStrong,
            outlineVariant = p.outline,
        )
    } else {
        // Light accents use the base colors with onAccent drawn on them. Unnamed roles keep
        // lightColorScheme's defaults.
        lightColorScheme(
            primary = p.primary,
            onPrimary = p.onAccent,
            primaryContainer = p.primarySoft,
            onPrimaryContainer = p.onPrimarySoft,
            secondary = p.teal,
            onSecondary = p.onAccent,
            secondaryContainer = p.tealBright,
            onSecondaryContainer = p.navy,
            tertiary = p.warning,
            background = p.bg,
            onBackground = p.textStrong,
            surface = p.surface,
            onSurface = p.textStrong,
            surfaceVariant = p.surfaceAlt,
            onSurfaceVariant = p.textMuted,
            error = p.danger,
            onError = p.onAccent,
            errorContainer = p.dangerSoft,
            onErrorContainer = p.dangerText,
            outline = p.outlineStrong,
            outlineVariant = p.outline,
        )
    }
    // This 8–28 dp Material shape scale is separate from MedShapes, so MedShapes values such as
    // card 24 or sheet 32 are not part of it.
    MaterialTheme(
        colorScheme = scheme,
        shapes = Shapes(
            extraSmall = RoundedCornerShape(8.dp),
            small = RoundedCornerShape(12.dp),
            medium = RoundedCornerShape(16.dp),
            large = RoundedCornerShape(20.dp),
            extraLarge = RoundedCornerShape(28.dp),
        ),
        typography = typography,
        content = content,
    )
}

@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    MedConfirmTheme(content = content)
}
