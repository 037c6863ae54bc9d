/*
 * Provides two stateless sign-in form building blocks: a two-option segmented toggle and a
 * single-line outlined text field with a leading icon. Neither keeps its own state. The caller
 * passes in the current selection or text and gets each change back through a callback, then
 * redraws with the new value. The toggle stores its whole selection as one Boolean, where true
 * means the right option.
 */
package com.example.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.medConfirmTextFieldColors
import com.example.ui.theme.MedShapes
import com.example.ui.theme.MedTheme

/** Two-option segmented switch. */
@Composable
internal fun Segmented(
    leftLabel: String, rightLabel: String, rightSelected: Boolean,
    onSelect: (Boolean) -> Unit, leftTag: String, rightTag: String,
    compact: Boolean = false
) {
    val c = MedTheme.c
    // Each segment is 38 dp tall in compact mode and 46 dp otherwise. The 4 dp row padding on top
    // and bottom makes the whole switch 46 dp or 54 dp tall.
    val h: Dp = if (compact) 38.dp else 46.dp
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(c.surfaceAlt).padding(4.dp)
    ) {
        // Pairs false with the left label and true with the right one. A segment is selected when
        // rightSelected matches its flag, so rightSelected = false highlights the left option. A
        // tap reports that segment's flag even if it is already selected, and nothing changes on
        // screen until the caller updates rightSelected.
        listOf(false to leftLabel, true to rightLabel).forEach { (isRight, label) ->
            val selected = rightSelected == isRight
            // weight(1f) gives both segments equal width, and each gets its own test tag.
            Box(
                Modifier.weight(1f).height(h).clip(RoundedCornerShape(12.dp))
                    .background(if (selected) c.primary else androidx.compose.ui.graphics.Color.Transparent)
                    .clickable { onSelect(isRight) }
                    .testTag(if (isRight) rightTag else leftTag),
                contentAlignment = Alignment.Center
            ) {
                // maxLines = 1 keeps a long label from wrapping and making a segment taller.
                Text(
                    label, color = if (selected) androidx.compose.ui.graphics.Color.White else c.textMuted,
                    fontSize = if (compact) 12.sp else 14.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1
                )
            }
        }
    }
}

/** Shared labelled, icon-led outlined input. */
@Composable
internal fun AuthField(
    value: String, onValueChange: (String) -> Unit, label: String, icon: ImageVector,
    tag: String, keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None
) {
    // ImeAction.Next makes the keyboard action move focus to the next field. The icon has a null
    // content description, so accessibility services treat it as decorative.
    OutlinedTextField(
        value = value, onValueChange = onValueChange,
        label = { Text(label, maxLines = 1) },
        leadingIcon = { Icon(icon, null) },
        modifier = Modifier.fillMaxWidth().testTag(tag),
        singleLine = true, shape = MedShapes.field,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType, capitalization = capitalization,
            imeAction = ImeAction.Next
        ),
        colors = medConfirmTextFieldColors()
    )
}
