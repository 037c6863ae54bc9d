package com.example.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.model.CaregiverContact
import com.example.data.model.DoseEvent
import com.example.data.model.EscalationAlert
import com.example.data.model.Medication
import com.example.data.model.PatientProfile
import com.example.data.model.SubscriptionTier
import com.example.data.model.UserAccount
import com.example.data.repository.BarcodeVerificationResult

/**
 * These accessors read State.value, so calling them during composition subscribes the caller to
 * recomposition when the value changes.
 */
internal fun currentMode(state: State<AppMode>): AppMode = state.value

internal fun caregiverTab(state: State<CaregiverTab>): CaregiverTab = state.value

internal fun userAccount(state: State<UserAccount>): UserAccount = state.value

internal fun isPatientModeEnabled(state: State<Boolean>): Boolean = state.value

private fun patients(state: State<List<PatientProfile>>): List<PatientProfile> = state.value

internal fun currentPatient(state: State<PatientProfile?>): PatientProfile? = state.value

internal fun medications(state: State<List<Medication>>): List<Medication> = state.value

private fun doseEvents(state: State<List<DoseEvent>>): List<DoseEvent> = state.value

private fun activeAlarmDoseEvent(state: State<DoseEvent>): DoseEvent = state.value

private fun activeEscalationPopUp(state: State<EscalationAlert>): EscalationAlert = state.value

private fun caregivers(state: State<List<CaregiverContact>>): List<CaregiverContact> = state.value

private fun escalationAlerts(state: State<List<EscalationAlert>>): List<EscalationAlert> = state.value

private fun subscriptionTier(state: State<SubscriptionTier>): SubscriptionTier = state.value

internal fun isSyncing(state: State<Boolean>): Boolean = state.value

/**
 * Null is a separate third value here and is not treated as false.
 */
private fun webPortalHasData(state: State<Boolean?>): Boolean? = state.value

private fun webPortalStatusMessage(state: State<String>): String = state.value

private fun availableUpdate(state: MutableState<AppUpdate>): AppUpdate = state.value

private fun setAvailableUpdate(state: MutableState<AppUpdate>, update: AppUpdate) {
    state.value = update
}

private fun updateDismissed(state: MutableState<Boolean>): Boolean = state.value

private fun setUpdateDismissed(state: MutableState<Boolean>, dismissed: Boolean) {
    state.value = dismissed
}

/**
 * This has the same effect as the dismiss button. It only hides the prompt and leaves the offered
 * update stored.
 */
private fun onDismissUpdate(updateDismissed: MutableState<Boolean>) {
    setUpdateDismissed(updateDismissed, true)
}

@Composable
internal fun OfferedVersionText(offeredUpdate: AppUpdate) {
    Text(
        "ხელმისაწვდომია ახალი ვერსია " + offeredUpdate.versionName
    )
}

@Composable
internal fun OfferedNotesText(offeredUpdate: AppUpdate) {
    // Notes that are empty or whitespace-only are dropped along with their separator. For example,
    // notes "Fixes" give "Fixes", a blank line, then the fixed instructions. Blank notes give only
    // the instructions.
    Text(
        text =
                    (if (!offeredUpdate.notes.isBlank()) offeredUpdate.notes + "\n\n" else "") +
                        "ჩამოტვირთვის შემდეგ გახსენით ფაილი და დააჭირეთ „განახლებას“. თქვენი მონაცემები არ დაიკარგება."
    )
}

@Composable
internal fun UpdateConfirmButton(
    context: Context,
    offeredUpdate: AppUpdate,
    updateDismissed: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
    // Dismissal is set before the browser launch, so the prompt stays hidden even when the launch
    // fails and only the toast is shown. Nothing in this file ever sets dismissal back to false.
    TextButton(
        onClick =
                    {
                        setUpdateDismissed(updateDismissed, true)

                        // Open the update URL; show a toast if no browser can handle it.
                        try {
                            // FLAG_ACTIVITY_NEW_TASK lets the context be a non-Activity one, such
                            // as the application context. Without the flag, that context makes
                            // startActivity throw.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(offeredUpdate.url))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        } catch (e: Exception) {
                            Toast.makeText(
                                context,
                                "ბრაუზერი ვერ გაიხსნა",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    },
        content = content,
    )
}

@Composable
internal fun UpdateDismissButton(
    updateDismissed: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
    TextButton(
        onClick = {
                        setUpdateDismissed(updateDismissed, true)
                    },
        content = content,
    )
}

private fun alarmSecondsRemaining(state: State<Int>): Int = state.value

private fun isScannerOpen(state: State<Boolean>): Boolean = state.value

private fun verificationDialogResult(state: State<BarcodeVerificationResult>): BarcodeVerificationResult = state.value

private fun aiParsingState(state: State<AiExtractionUiState>): AiExtractionUiState = state.value

private fun toastMessage(state: State<String>): String = state.value

private fun registeredUsers(state: State<List<UserAccount>>): List<UserAccount> = state.value

private fun showWebPortalModal(state: State<Boolean>): Boolean = state.value
