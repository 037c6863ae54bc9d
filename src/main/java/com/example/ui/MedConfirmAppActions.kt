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
fun triggerAlarm81(viewModel: MedConfirmViewModel, alarmId: String) {
    viewModel.triggerAlarm(alarmId)
}

fun openScanner83(viewModel: MedConfirmViewModel) {
    viewModel.openScanner()
}

fun openPairingDialog85(viewModel: MedConfirmViewModel) {
    viewModel.openPairingDialog()
}

fun openAuthSheet87(viewModel: MedConfirmViewModel) {
    viewModel.openAuthSheet()
}

fun triggerAlarm89(viewModel: MedConfirmViewModel, alarmId: String) {
    // Identical to triggerAlarm81.
    viewModel.triggerAlarm(alarmId)
}

fun openScanner91(viewModel: MedConfirmViewModel) {
    viewModel.openScanner()
}

// No-op callback.
fun doNothing93() {

}

// No-op callback.
fun doNothing95() {

}

fun selectPatient97(viewModel: MedConfirmViewModel, patientId: String) {
    viewModel.selectPatient(patientId)
}

fun openAddPatientDialog99(viewModel: MedConfirmViewModel) {
    viewModel.openAddPatientDialog()
}

fun openAddMedDialog101(viewModel: MedConfirmViewModel) {
    viewModel.openAddMedDialog()
}

fun openPairingDialog103(viewModel: MedConfirmViewModel) {
    viewModel.openPairingDialog()
}

fun openAuthSheet105(viewModel: MedConfirmViewModel) {
    viewModel.openAuthSheet()
}

fun refillStock107(viewModel: MedConfirmViewModel, id: String, count: Int) {
    // The count is not checked here, so zero or a negative value reaches refillStock as is.
    viewModel.refillStock(id, count)
}

fun triggerAlarm109(viewModel: MedConfirmViewModel, alarmId: String) {
    // Identical to triggerAlarm81.
    viewModel.triggerAlarm(alarmId)
}

fun setCaregiverTabAiScanner111(viewModel: MedConfirmViewModel) {
    viewModel.setCaregiverTab(CaregiverTab.AI_SCANNER)
}

fun setCaregiverTabSubscription113(viewModel: MedConfirmViewModel) {
    viewModel.setCaregiverTab(CaregiverTab.SUBSCRIPTION)
}

fun setCaregiverTabAdmin115(viewModel: MedConfirmViewModel) {
    viewModel.setCaregiverTab(CaregiverTab.ADMIN)
}

fun syncWithServer117(viewModel: MedConfirmViewModel) {
    viewModel.syncWithServer()
}

fun openAddMedDialog119(viewModel: MedConfirmViewModel) {
    viewModel.openAddMedDialog()
}

fun setCaregiverTabAiScanner121(viewModel: MedConfirmViewModel) {
    viewModel.setCaregiverTab(CaregiverTab.AI_SCANNER)
}

fun openAddPatientDialog123(viewModel: MedConfirmViewModel) {
    viewModel.openAddPatientDialog()
}

fun openWebPortal125(viewModel: MedConfirmViewModel) {
    viewModel.openWebPortal()
}

fun refillStock127(viewModel: MedConfirmViewModel, id: String, count: Int) {
    viewModel.refillStock(id, count)
}

fun scanPrescriptionImage129(viewModel: MedConfirmViewModel, scanContext: Context, imageUri: Uri) {
    // The context is only passed on for this one call and is not kept here.
    viewModel.scanPrescriptionImage(scanContext, imageUri)
}

fun useRxCandidate131(viewModel: MedConfirmViewModel, candidate: RxCandidate) {
    viewModel.useRxCandidate(candidate)
}

fun resetAiExtraction133(viewModel: MedConfirmViewModel) {
    viewModel.resetAiExtraction()
}

/**
 * Blank name, relation or phone are forwarded without any check.
 */
fun addCaregiver135(viewModel: MedConfirmViewModel, name: String, rel: String, phone: String) {
    viewModel.addCaregiver(name, rel, phone)
}

fun removeCaregiver137(viewModel: MedConfirmViewModel, caregiverId: String) {
    viewModel.removeCaregiver(caregiverId)
}

fun setSubscriptionTier139(viewModel: MedConfirmViewModel, tier: SubscriptionTier) {
    viewModel.setSubscriptionTier(tier)
}

fun openWebPortal141(viewModel: MedConfirmViewModel) {
    viewModel.openWebPortal()
}

fun openScanner145(viewModel: MedConfirmViewModel) {
    viewModel.openScanner()
}

fun fastForwardEscalation147(viewModel: MedConfirmViewModel) {
    // Forwards to fastForwardEscalationForTesting even though this wrapper's name leaves off that
    // suffix.
    viewModel.fastForwardEscalationForTesting()
}

fun closeScanner149(viewModel: MedConfirmViewModel) {
    viewModel.closeScanner()
}

fun onVerificationPerformed151(viewModel: MedConfirmViewModel, type: VerificationType, code: String) {
    viewModel.onVerificationPerformed(type, code)
}

fun clearVerificationResult153(viewModel: MedConfirmViewModel) {
    viewModel.clearVerificationResult()
}

fun dismissEscalationPopUp156(viewModel: MedConfirmViewModel) {
    viewModel.dismissEscalationPopUp()
}

fun showCallToast158(context: Context, phone: String) {
    // This only shows a short message with the phone number inserted as given; no call is placed.
    // Toast has to be shown from the main thread.
    Toast.makeText(context, "📞 დარეკვა პაციენტთან: $phone", Toast.LENGTH_SHORT).show()
}

fun closeAddPatientDialog161(viewModel: MedConfirmViewModel) {
    viewModel.closeAddPatientDialog()
}

/**
 * Nothing is checked here: the age, blank strings and an empty conditions list all go through
 * unchanged.
 */
fun addNewPatient163(viewModel: MedConfirmViewModel, name: String, age: Int, relation: String, phone: String, conditions: List<String>) {
    viewModel.addNewPatient(name, age, relation, phone, conditions)
}

fun closeAddMedDialog165(viewModel: MedConfirmViewModel) {
    viewModel.closeAddMedDialog()
}

fun addMedicationManually167(viewModel: MedConfirmViewModel, med: Medication) {
    viewModel.addMedicationManually(med)
}

fun cancelPairSwitch169(viewModel: MedConfirmViewModel) {
    viewModel.cancelPairSwitch()
}

@Composable
internal fun ConfirmPairSwitchButton(viewModel: MedConfirmViewModel, label: @Composable RowScope.() -> Unit) {
    // Keyed on viewModel, so a new view model gets a new confirm callback instead of one that
    // still points at the old instance.
    val onConfirm = remember(viewModel) {
        { viewModel.confirmPairSwitch() }
    }
    // The label lambda runs in the button's RowScope, so callers place the text or icon content
    // themselves.
    TextButton(
        onClick = onConfirm,
        content = label
    )
}
