/*
 * Supplies shared auth-screen pieces: a password field with a show/hide toggle, a full-width
 * primary button, and helpers that normalise invite codes. The field and button hold no state, so
 * callers keep the text and visibility flags and react to the callbacks. findInviteCode finds a
 * code inside pasted text and passes it to formatInviteCode, which builds the hyphenated form.
 */
package com.example.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.medConfirmTextFieldColors
import com.example.ui.theme.MedShapes
import com.example.ui.theme.MedTheme
import kotlin.text.Regex

/**
 * Visibility is controlled by the caller: the toggle only calls onToggleVisible, and the mask is
 * removed once the caller passes visible = true.
 */
@Composable
internal fun PasswordField(
    value: String, onValueChange: (String) -> Unit, label: String, visible: Boolean,
    onToggleVisible: () -> Unit, tag: String, isError: Boolean = false,
) = OutlinedTextField(
    value = value, onValueChange = onValueChange, singleLine = true,
    isError = isError,
    label = { Text(label) },
    leadingIcon = { Icon(Icons.Default.Lock, null) },
    trailingIcon = {
        IconButton(onClick = onToggleVisible) {
            // The icon and its content description both follow visible, so the spoken action
            // matches what a tap will do.
            Icon(
                if (visible) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                if (visible) "პაროლის დამალვა" else "პაროლის ჩვენება",
            )
        }
    },
    visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
    colors = medConfirmTextFieldColors(),
    shape = MedShapes.field,
    modifier = Modifier.fillMaxWidth().testTag(tag),
)

@Composable
internal fun PrimaryButton(text: String, enabled: Boolean, tag: String, onClick: () -> Unit) =
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = MedTheme.c.primary, contentColor = Color.White,
            disabledContainerColor = MedTheme.c.outline, disabledContentColor = MedTheme.c.textFaint,
        ),
        modifier = Modifier.fillMaxWidth().height(54.dp).testTag(tag),
    ) { Text(text, fontWeight = FontWeight.Bold, fontSize = 16.sp) }

/** Auto-format pasted/typed text to `MC-XXXX-XXXX`. */
internal fun formatInviteCode(raw: String): String {
    // Letters here are any Unicode letters, not only A–Z. Example: "mc-ab12 cd34" becomes
    // "MCAB12CD34", then "AB12CD34" once the prefix is stripped.
    val cleaned = raw.uppercase().filter { it.isLetterOrDigit() }.removePrefix("MC").take(8)
    // Returning "" rather than "MC-" means clearing the field leaves it empty.
    if (cleaned.isEmpty()) return ""
    // Partial input stays partial: "ABCDE" gives "ABCD-E", and "AB1" gives "AB1".
    val parts = cleaned.chunked(4).joinToString("-")
    return "MC-$parts"
}

/** Try to extract an invite code from arbitrary text; falls back to formatting the whole text. */
internal fun findInviteCode(text: String): String {
    val regex = Regex("MC-?[A-Z0-9]{4}-?[A-Z0-9]{4}")
    // The match matters for surrounding text. "code: mc1234abcd!" matches "MC1234ABCD" and gives
    // "MC-1234-ABCD". Formatting the whole text instead would give "MC-CODE-MC12".
    val match = regex.find(text.uppercase())?.value ?: text
    return formatInviteCode(match)
}
