/*
 * Turns user actions into calls on MedConfirmViewModel through top-level functions that take the
 * view model as an argument, so screens can wire buttons to plain functions. Most of the functions
 * call one view model method with their arguments unchanged. The three tab functions instead pass
 * a fixed CaregiverTab to setCaregiverTab. doNothing, showCallToast and ConfirmPairSwitchButton
 * are the exceptions: the first does nothing, the second only shows a Toast, and the third wraps
 * confirmPairSwitch in a Compose button. None of the functions keeps state of its own.
 */
package com.example.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.data.model.Medication
import com.example.data.model.SubscriptionTier
import com.example.data.model.VerificationType
import com.example.ocr.RxCandidate

// Small callbacks that forward user actions to the view model, plus the button that
// confirms a pairing switch.
fun triggerAlarm(viewModel: MedConfirmViewModel, alarmId: String) {
    viewModel.triggerAlarm(alarmId)
}

fun openScanner(viewModel: MedConfirmViewModel) {
    viewModel.openScanner()
}

fun openPairingDialog(viewModel: MedConfirmViewModel) {
    viewModel.openPairingDialog()
}

fun openAuthSheet(viewModel: MedConfirmViewModel) {
    viewModel.openAuthSheet()
}

// No-op callback.
fun doNothing() {

}

fun selectPatient(viewModel: MedConfirmViewModel, patientId: String) {
    viewModel.selectPatient(patientId)
}

fun openAddPatientDialog(viewModel: MedConfirmViewModel) {
    viewModel.openAddPatientDialog()
}

fun openAddMedDialog(viewModel: MedConfirmViewModel) {
    viewModel.openAddMedDialog()
}

fun refillStock(viewModel: MedConfirmViewModel, id: String, count: Int) {
    viewModel.refillStock(id, count)
}

/**
 * The three tab functions differ only in the CaregiverTab constant they hand to setCaregiverTab.
 */
fun openAiScannerTab(viewModel: MedConfirmViewModel) {
    viewModel.setCaregiverTab(CaregiverTab.AI_SCANNER)
}

fun openSubscriptionTab(viewModel: MedConfirmViewModel) {
    viewModel.setCaregiverTab(CaregiverTab.SUBSCRIPTION)
}

fun openAdminTab(viewModel: MedConfirmViewModel) {
    viewModel.setCaregiverTab(CaregiverTab.ADMIN)
}

fun syncWithServer(viewModel: MedConfirmViewModel) {
    viewModel.syncWithServer()
}

/**
 * The Context and Uri are forwarded exactly as received.
 */
fun scanPrescriptionImage(viewModel: MedConfirmViewModel, scanContext: Context, imageUri: Uri) {
    viewModel.scanPrescriptionImage(scanContext, imageUri)
}

fun useRxCandidate(viewModel: MedConfirmViewModel, candidate: RxCandidate) {
    viewModel.useRxCandidate(candidate)
}

fun resetAiExtraction(viewModel: MedConfirmViewModel) {
    viewModel.resetAiExtraction()
}

fun addCaregiver(viewModel: MedConfirmViewModel, name: String, rel: String, phone: String) {
    viewModel.addCaregiver(name, rel, phone)
}

fun removeCaregiver(viewModel: MedConfirmViewModel, caregiverId: String) {
    viewModel.removeCaregiver(caregiverId)
}

fun setSubscriptionTier(viewModel: MedConfirmViewModel, tier: SubscriptionTier) {
    viewModel.setSubscriptionTier(tier)
}

fun openWebPortal(viewModel: MedConfirmViewModel) {
    viewModel.openWebPortal()
}

/**
 * The wrapper's name drops the ForTesting suffix of the view model method it calls.
 */
fun fastForwardEscalation(viewModel: MedConfirmViewModel) {
    viewModel.fastForwardEscalationForTesting()
}

fun closeScanner(viewModel: MedConfirmViewModel) {
    viewModel.closeScanner()
}

fun onVerificationPerformed(viewModel: MedConfirmViewModel, type: VerificationType, code: String) {
    viewModel.onVerificationPerformed(type, code)
}

fun clearVerificationResult(viewModel: MedConfirmViewModel) {
    viewModel.clearVerificationResult()
}

fun dismissEscalationPopUp(viewModel: MedConfirmViewModel) {
    viewModel.dismissEscalationPopUp()
}

/**
 * Only a short Toast is shown, with a fixed prefix and the phone string appended. No call is
 * placed here.
 */
fun showCallToast(context: Context, phone: String) {
    Toast.makeText(context, "📞 დარეკვა პაციენტთან: $phone", Toast.LENGTH_SHORT).show()
}

fun closeAddPatientDialog(viewModel: MedConfirmViewModel) {
    viewModel.closeAddPatientDialog()
}

/**
 * No checks happen at this level, so an empty name, a negative age or an empty conditions list
 * reaches the view model as given.
 */
fun addNewPatient(viewModel: MedConfirmViewModel, name: String, age: Int, relation: String, phone: String, conditions: List<String>) {
    viewModel.addNewPatient(name, age, relation, phone, conditions)
}

fun closeAddMedDialog(viewModel: MedConfirmViewModel) {
    viewModel.closeAddMedDialog()
}

fun addMedicationManually(viewModel: MedConfirmViewModel, med: Medication) {
    viewModel.addMedicationManually(med)
}

/**
 * Pairs with ConfirmPairSwitchButton below, which calls confirmPairSwitch.
 */
fun cancelPairSwitch(viewModel: MedConfirmViewModel) {
    viewModel.cancelPairSwitch()
}

@Composable
internal fun ConfirmPairSwitchButton(viewModel: MedConfirmViewModel, label: @Composable RowScope.() -> Unit) {
    // Keying remember on viewModel keeps the same lambda across recompositions, so TextButton gets
    // a stable onClick. A new lambda is made only when a different view model instance is passed.
    val onConfirm = remember(viewModel) {
        { viewModel.confirmPairSwitch() }
    }
    // The label lambda runs in TextButton's RowScope, so callers lay out its text or icons in a
    // row.
    TextButton(
        onClick = onConfirm,
        content = label
    )
}
