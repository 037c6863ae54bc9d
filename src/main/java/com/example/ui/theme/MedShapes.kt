package com.example.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Corner radii: chip 12, field 16, card 24, sheet 32, pill fully rounded.
 */
object MedShapes {
    val chip = RoundedCornerShape(12.dp)
    val field = RoundedCornerShape(16.dp)
    val card = RoundedCornerShape(24.dp)
    val sheet = RoundedCornerShape(32.dp)
    /**
     * An Int here is a percentage, not dp: 50% of the shorter side gives fully round ends at any
     * height.
     */
    val pill = RoundedCornerShape(50)
}
