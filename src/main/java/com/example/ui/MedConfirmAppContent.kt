/*
 * Picks one screen for the current mode and caregiver tab, reading each State's value during
 * composition, so a change to any state that was read recomposes this content. Most user actions
 * are lambdas that forward to top-level helpers, passing the view model and any arguments the
 * screen supplies. The elderly home screen appears in two places: in elderly mode, and inside the
 * caregiver dashboard tab when self mode is on. The admin tab is the only branch that collects
 * flows from the view model itself instead of taking a State parameter.
 */
package com.example.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.ui.Modifier
import com.example.data.model.CaregiverContact
import com.example.data.model.DoseEvent
import com.example.data.model.EscalationAlert
import com.example.data.model.Medication
import com.example.data.model.PatientProfile
import com.example.data.model.SubscriptionTier
import com.example.data.model.UserAccount

// Screen content: lays out the view for the current app mode and,
// for caregivers, the selected tab.
@Composable
fun MedConfirmAppContent(
    viewModel: MedConfirmViewModel,
    currentMode: State<AppMode>,
    currentPatient: State<PatientProfile?>,
    userAccount: State<UserAccount>,
    doseEvents: State<List<DoseEvent>>,
    activeAlarm: State<DoseEvent?>,
    caregiverTab: State<CaregiverTab>,
    selfMode: State<Boolean>,
    patients: State<List<PatientProfile>>,
    medications: State<List<Medication>>,
    escalationAlerts: State<List<EscalationAlert>>,
    subscriptionTier: State<SubscriptionTier>,
    webPortalHasData: State<Boolean?>,
    webPortalStatusMessage: State<String?>,
    isSyncing: State<Boolean>,
    aiParsingState: State<AiExtractionUiState>,
    caregivers: State<List<CaregiverContact>>,
    innerPadding: PaddingValues
) {
    // The Box fills the available space and applies innerPadding once, so every branch's screen is
    // laid out inside the same insets supplied by the caller.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
    ) {
        // Reading currentMode.value here makes the whole branch switch when the mode changes;
        // nested tab selection is consulted only in caregiver mode.
        when (currentMode.value) {
            // In elderly mode, pairing and the auth sheet are wired to the view model, unlike the
            // embedded copy further down.
            AppMode.ELDERLY -> {
                com.example.ui.elderly.ElderlyHomeScreen(
                    currentPatient = currentPatient.value,
                    userAccount = userAccount.value,
                    upcomingDoses = doseEvents.value,
                    activeAlarm = activeAlarm.value,
                    onTriggerAlarm = { triggerAlarm(viewModel, it) },
                    onOpenScanner = { openScanner(viewModel) },
                    onOpenPairing = { openPairingDialog(viewModel) },
                    onOpenAuthSheet = { openAuthSheet(viewModel) }
                )
            }
            
            AppMode.CAREGIVER -> {
                when (caregiverTab.value) {
                    CaregiverTab.DASHBOARD -> {
                        // Self mode shows the elderly view only for non-admin accounts: selfMode
                        // true with isAdmin true still falls through to the caregiver dashboard,
                        // and selfMode false always does.
                        if (selfMode.value && !userAccount.value.isAdmin) {
                            // The embedded copy turns the pairing and auth-sheet actions into
                            // no-ops and sets isEmbedded, so those flows cannot be opened from
                            // inside the dashboard tab.
                            com.example.ui.elderly.ElderlyHomeScreen(
                                currentPatient = currentPatient.value,
                                userAccount = userAccount.value,
                                upcomingDoses = doseEvents.value,
                                activeAlarm = activeAlarm.value,
                                onTriggerAlarm = { triggerAlarm(viewModel, it) },
                                onOpenScanner = { openScanner(viewModel) },
                                onOpenPairing = { doNothing() },
                                onOpenAuthSheet = { doNothing() },
                                isEmbedded = true
                            )
                        } else {
                            val currentTier = subscriptionTier.value
                            
                            // The dashboard's scanner action goes to openAiScannerTab rather than
                            // openScanner as in the elderly view, and its subscription and admin
                            // actions go through tab helpers instead of opening dialogs.
                            com.example.ui.caregiver.CaregiverDashboardScreen(
                                account = userAccount.value,
                                patients = patients.value,
                                currentPatient = currentPatient.value,
                                medications = medications.value,
                                doseEvents = doseEvents.value,
                                escalationAlerts = escalationAlerts.value,
                                subscriptionTier = currentTier,
                                webPortalHasData = webPortalHasData.value,
                                webPortalStatusMessage = webPortalStatusMessage.value,
                                onSelectPatient = { selectPatient(viewModel, it) },
                                onAddPatient = { openAddPatientDialog(viewModel) },
                                onAddMedication = { openAddMedDialog(viewModel) },
                                onOpenPairing = { openPairingDialog(viewModel) },
                                onOpenAuthSheet = { openAuthSheet(viewModel) },
                                onRefill = { id, count -> refillStock(viewModel, id, count) },
                                onTestAlarm = { triggerAlarm(viewModel, it) },
                                onOpenScanner = { openAiScannerTab(viewModel) },
                                onOpenSubscription = { openSubscriptionTab(viewModel) },
                                onOpenAdmin = { openAdminTab(viewModel) }
                            )
                        }
                    }
                    // Data entry reuses the same add-medication, add-patient, AI-scanner and
                    // refill helpers as the dashboard, so both tabs trigger identical view-model
                    // actions.
                    CaregiverTab.DATA_ENTRY -> {
                        com.example.ui.caregiver.DataEntryTabScreen(
                            medications = medications.value,
                            currentPatient = currentPatient.value,
                            isSyncing = isSyncing.value,
                            onSync = { syncWithServer(viewModel) },
                            onOpenAddMedication = { openAddMedDialog(viewModel) },
                            onOpenAiPrescriptionScanner = { openAiScannerTab(viewModel) },
                            onOpenAddPatient = { openAddPatientDialog(viewModel) },
                            onOpenWebPortal = { openWebPortal(viewModel) },
                            onRefillMedication = { id, count -> refillStock(viewModel, id, count) }
                        )
                    }
                    CaregiverTab.AI_SCANNER -> {
                        // LocalContext is a composition local, so it must be read here in
                        // composition; the non-composable onImagePicked lambda then captures it
                        // for scanPrescriptionImage.
                        val context = androidx.compose.ui.platform.LocalContext.current

                        // The screen's content follows aiParsingState; onUse passes the chosen
                        // candidate on, and onReset lets the user start a new extraction.
                        com.example.ui.caregiver.PrescriptionAiScannerScreen(
                            state = aiParsingState.value,
                            onImagePicked = { uri: android.net.Uri ->
                                scanPrescriptionImage(viewModel, context, uri)
                            },
                            onUse = { useRxCandidate(viewModel, it) },
                            onReset = { resetAiExtraction(viewModel) }
                        )
                    }
                    CaregiverTab.CO_CARING -> {
                        // Adding a caregiver forwards name, relationship and phone in that order;
                        // removal forwards whatever value the screen passes back.
                        com.example.ui.caregiver.CoCaringScreen(
                            caregivers = caregivers.value,
                            onAddCaregiver = { name, rel, phone -> addCaregiver(viewModel, name, rel, phone) },
                            onRemoveCaregiver = { removeCaregiver(viewModel, it) }
                        )
                    }
                    CaregiverTab.SUBSCRIPTION -> {
                        // The tier is read in composition, so after setSubscriptionTier updates
                        // it, SubscriptionScreen recomposes with the new currentTier.
                        val currentTier = subscriptionTier.value
                        
                        com.example.ui.caregiver.SubscriptionScreen(
                            currentTier = currentTier,
                            onSelectTier = { setSubscriptionTier(viewModel, it) }
                        )
                    }
                    CaregiverTab.ADMIN -> {
                        // collectAsStateWithLifecycle stops collecting while the lifecycle is
                        // below STARTED. Within this function, loadAdminData is only handed over
                        // as onRefresh and is never called directly.
                        val overview by viewModel.adminOverview.collectAsStateWithLifecycle()
                        val users by viewModel.registeredUsers.collectAsStateWithLifecycle()
                        // The method references are bound to this viewModel instance, so refresh
                        // and sign-out act on the same view model that supplies overview and
                        // users.
                        com.example.ui.admin.AdminDashboardScreen(
                            account = userAccount.value,
                            overview = overview,
                            users = users,
                            onRefresh = viewModel::loadAdminData,
                            onSignOut = viewModel::logout
                        )
                    }
                }
            }
        }
    }
}
