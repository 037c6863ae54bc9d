/*
 * Forwards dialog and button actions to MedConfirmViewModel and draws a selectable pill chip. Most
 * functions are one-line wrappers around a view model call. The pairing helpers instead act on
 * Compose MutableState holders owned by the caller, so their writes recompose whatever reads them.
 */
package com.example.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.MedTheme

/**
 * Returns the Unit result of TextButton; clicking only asks the view model to cancel the pair
 * switch.
 */
@Composable
internal fun cancelPairSwitchButton(viewModel: MedConfirmViewModel) =
    TextButton(onClick = {
        viewModel.cancelPairSwitch()
    }) {
        Text("Cancel")
    }

private fun readPairingAttempt(pairingAttempt: MutableState<Int>) = pairingAttempt.value

private fun writePairingAttempt(pairingAttempt: MutableState<Int>, value: Int) {
    pairingAttempt.value = value
}

/**
 * Reads and writes through the helpers above as two separate steps, so a counter at 2 becomes 3.
 */
private fun incrementPairingAttempt(pairingAttempt: MutableState<Int>) {
    writePairingAttempt(pairingAttempt, readPairingAttempt(pairingAttempt) + 1)
}

private fun closePairingDialogAndClearPayload(
    viewModel: MedConfirmViewModel,
    pairingPayload: MutableState<String?>,
) {
    // The payload is cleared before the view model closes the dialog, so observers never see a
    // closed dialog with a stale payload.
    pairingPayload.value = null
    viewModel.closePairingDialog()
}

internal fun confirmRecoverySavedClick(viewModel: MedConfirmViewModel) {
    viewModel.confirmRecoverySaved()
}

internal fun submitRecoveryKeyAction(
    viewModel: MedConfirmViewModel,
    key: String,
) {
    viewModel.submitRecoveryKey(key)
}

internal fun logoutClick(viewModel: MedConfirmViewModel) {
    viewModel.logout()
}

internal fun closeWebPortalClick(viewModel: MedConfirmViewModel) {
    viewModel.closeWebPortal()
}

private fun dismissRegistrationSuccessDialogClick(viewModel: MedConfirmViewModel) {
    viewModel.dismissRegistrationSuccessDialog()
}

@Composable
fun ModeChip(
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    testTag: String,
) {
    // The same 16 dp corner is used for clip and shape. Selection swaps the white fill and bold
    // ink for transparent with white medium text.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .testTag(testTag),
        shape = RoundedCornerShape(16.dp),
        color = if (isSelected) Color.White else Color.Transparent,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
            color = if (isSelected) MedTheme.c.primaryInk else Color.White,
            fontSize = 12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
