/*
 * Holds one complete set of named colour tokens that a light or a dark theme fills, with isDark
 * telling which. The getters at the end give other names to existing tokens: they are computed on
 * each read, so they always match their source token and add no constructor parameter.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/** One design-token set; [LightPalette] and [DarkPalette] fill it in this order. */
data class MedPalette(
    val isDark: Boolean,
    val bg: Color,
    val surface: Color,
    val surfaceAlt: Color,
    val outline: Color,
    val outlineStrong: Color,
    val textStrong: Color,
    val text: Color,
    val textMuted: Color,
    val textFaint: Color,
    val navy: Color,
    val slate: Color,
    val hairline: Color,
    val primary: Color,
    val primaryDark: Color,
    val primaryDeep: Color,
    val primaryInk: Color,
    val primarySoft: Color,
    val primarySofter: Color,
    val onPrimarySoft: Color,
    val primaryBright: Color,
    val teal: Color,
    val tealDeep: Color,
    val info: Color,
    val tealBright: Color,
    val infoInk: Color,
    val success: Color,
    val successInk: Color,
    val successText: Color,
    val successSoft: Color,
    val successSofter: Color,
    val successBorder: Color,
    val danger: Color,
    val dangerInk: Color,
    val dangerText: Color,
    val dangerSoft: Color,
    val dangerSofter: Color,
    val dangerBorder: Color,
    val warning: Color,
    val warningInk: Color,
    val warningText: Color,
    val warningSoft: Color,
    val warningSofter: Color,
    val warningBorder: Color,
    val amber: Color,
    val onAccent: Color,
    val heroStart: Color,
    val heroEnd: Color,
) {
    /**
     * Being getters, these are left out of equals, hashCode, toString and copy; copy(textStrong =
     * x) therefore also changes textPrimary.
     */
    val textPrimary: Color get() = textStrong
    val textSecondary: Color get() = textMuted
    val textBody: Color get() = text
    val cyan: Color get() = teal
    val purple: Color get() = primaryBright
}
