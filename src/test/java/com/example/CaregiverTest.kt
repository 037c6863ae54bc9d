/*
 * Robolectric UI tests of the caregiver side, together with internal helpers for them.
 * signedInCaregiver seeds an account on the server, signs in through the screen and confirms the
 * recovery key. It can also add one patient, and it waits until the server holds the account blob
 * and the expected number of patients. Tests then act through the ViewModel or tagged Compose
 * nodes and check the result twice: on screen, and through serverMedications in the decrypted
 * patient blob on the server. Private ViewModel and repository fields are read by reflection to
 * reach the patient key and the running push job.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.crypto.E2e
import com.example.data.model.CourseType
import com.example.data.model.DoseStatus
import com.example.data.model.Medication
import com.example.data.model.MultiObjectPricing
import com.example.data.model.PatientProfile
import com.example.data.repository.KeyState
import com.example.data.repository.MedConfirmRepository
import com.example.data.repository.refreshPricing as refreshPricingNow
import com.example.stubs.BackendStandIn
import com.example.stubs.CameraStandIn
import com.example.ui.MedConfirmViewModel
import com.google.zxing.BarcodeFormat
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * serverMedications looks up the server account by this email, so it works only for accounts set
 * up by signedInCaregiver.
 */
internal const val CAREGIVER_EMAIL = "tc@nunu.test"
internal const val CAREGIVER_PASSWORD = "tc-password-1"

/**
 * A signed-in caregiver: a seeded account signs in on the sign-in screen and saves its new recovery key;
 * with [patient] one patient is added. Returns once the account (and patient) reached the stand-in.
 */
internal fun AppTestBase.signedInCaregiver(patient: String? = "ბებო"): MedConfirmViewModel {
    server.seedAccount(CAREGIVER_EMAIL, CAREGIVER_PASSWORD, "ნინო ბერიძე")
    launch()
    signIn(CAREGIVER_EMAIL, CAREGIVER_PASSWORD)
    val vm = viewModel()
    // Waits for the recovery-key step that this account reaches after signing in;
    // confirmRecoverySaved moves past it.
    waitFor { vm.keyState.value == KeyState.SHOW_RECOVERY }
    vm.confirmRecoverySaved()
    if (patient != null) vm.addNewPatient(patient, 80, "დედა", "", emptyList())
    // Waits until the server holds the account blob and exactly 0 patients (patient null) or 1, so
    // each test starts with its setup already pushed.
    waitFor { server.account(CAREGIVER_EMAIL)!!.let { it.blob != null && it.patients.size == (if (patient == null) 0 else 1) } }
    waitForTag("caregiver_dashboard_screen")
    return vm
}

/**
 * Reads the ViewModel's private repository field by reflection, so tests can call repository
 * members the ViewModel does not expose, such as keyFor and setSelfMode.
 */
internal val MedConfirmViewModel.reflectedRepository: MedConfirmRepository
    get() = MedConfirmViewModel::class.java.getDeclaredField("repository").apply { isAccessible = true }.get(this) as MedConfirmRepository

/**
 * True only while the repository's private pushJob exists and is active; a null or finished job
 * gives false.
 */
internal fun MedConfirmViewModel.isPushing(): Boolean =
    (MedConfirmRepository::class.java.getDeclaredField("pushJob").apply { isAccessible = true }.get(reflectedRepository) as Job?)?.isActive == true

/** The current patient's medications as the stand-in holds them (decrypted with the patient key). */
internal fun AppTestBase.serverMedications(vm: MedConfirmViewModel): List<JSONObject>? {
    // Returns null until a patient is selected, the server holds that patient's blob and
    // decryption succeeds; callers poll it with waitFor, so null means not yet.
    val pid = vm.currentPatient.value?.id ?: return null
    val blob = server.account(CAREGIVER_EMAIL)?.patients?.get(pid)?.blob ?: return null
    // Decrypts with the current patient's key and the string pat:<id> as the third argument, then
    // takes the medications array from the resulting JSON.
    val arr = JSONObject(E2e.decrypt(vm.reflectedRepository.keyFor(pid), blob, "pat:$pid") ?: return null).getJSONArray("medications")
    return List(arr.length()) { arr.getJSONObject(it) }
}

/** Two doses a day, one pill each. */
internal fun twiceDailyMedication(name: String, stock: Int) = Medication(
    UUID.randomUUID().toString(), name, "1 აბი", "4860012345676", "", CourseType.CHRONIC, stock, scheduledTimes = listOf("08:00", "20:00"),
)

/**
 * Searches the unmerged tree, so a tag on a child inside a merged node is still found, and joins
 * the node's Text parts into one string.
 */
internal fun AppTestBase.textOfTag(tag: String): String =
    compose.onNodeWithTag(tag, useUnmergedTree = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("")

class CaregiverTest : AppTestBase() {
    // MultiObjectPricing holds global prices and
    // rulesRefillDaysNextPatientPriceAndMedicationWithoutPatientId changes them, so they are reset
    // to 4.99, 3.99, 2.99 and 2.99 after every test.
    @After fun restoreDefaultPrices() = MultiObjectPricing.updatePricing(4.99, 3.99, 2.99, 2.99)

    @Test fun tabsSwitchBadgeCountsRefillsAndTheBarSyncs() {
        val vm = signedInCaregiver()
        vm.addMedicationManually(twiceDailyMedication("Aspirin", 4))      // 2 days left: due for refill
        vm.addMedicationManually(twiceDailyMedication("Metformin", 60))
        // Looks in the unmerged tree (true), the same way textOfTag reads the badge.
        waitFor { compose.onAllNodes(hasTestTag("refill_badge"), true).fetchSemanticsNodes().isNotEmpty() }
        // Only Aspirin counts: Metformin's 60 pills at two a day last 30 days.
        assertEquals("1", textOfTag("refill_badge"))
        // Visits every tab in turn and ends on the dashboard, waiting for each screen's tag.
        for ((tab, screen) in listOf("DATA_ENTRY" to "data_entry_tab_screen", "AI_SCANNER" to "prescription_ai_scanner_screen",
            "CO_CARING" to "co_caring_screen", "SUBSCRIPTION" to "subscription_screen", "DASHBOARD" to "caregiver_dashboard_screen")) {
            compose.onNodeWithTag("tab_$tab").performClick()
            waitForTag(screen)
        }
        // A caregiver account shows no admin tab.
        assertTrue(compose.onAllNodes(hasTestTag("tab_ADMIN")).fetchSemanticsNodes().isEmpty())
        waitFor { serverMedications(vm)?.size == 2 && !vm.isPushing() }   // a sync during a push keeps the local data
        // Counts sync GETs before the tap, so the check below proves that the tap made exactly one
        // more.
        val syncs = server.requests.count { it.startsWith("GET /api/e2e/sync") }
        compose.onNodeWithTag("topbar_sync").performClick()
        // The completion toast must carry the counts 1 and 2, matching the one patient and the two
        // medications added.
        waitForToast("სინქრონიზაცია დასრულდა ✅ (ადამიანები: 1, წამლები: 2)")
        assertEquals(syncs + 1, server.requests.count { it.startsWith("GET /api/e2e/sync") })
        // log out from the bar: AccountTest.signInWrongPasswordThenDashboardThenLogOut
    }

    @Test fun dashboardShowsPatientMedsAndDosesRefillsAndRingsTheTestAlarm() {
        val vm = signedInCaregiver()
        val med = twiceDailyMedication("Aspirin", 10)
        vm.addMedicationManually(med)
        // The dashboard is a scrolling list, so lower items are brought into view with
        // performScrollToNode before they are used.
        val list = compose.onNodeWithTag("caregiver_dashboard_screen")
        waitForTag("dashboard_med_${med.id}")
        compose.onNodeWithTag("dashboard_patient_name").assertTextEquals("ბებო")
        // Several dose events exist for a twice-daily medication; the first one generated is used.
        val dose = vm.doseEvents.value.first { it.medicationId == med.id }
        list.performScrollToNode(hasTestTag("dose_${dose.id}"))
        // A dose that has not rung yet shows the PENDING label.
        assertEquals(DoseStatus.PENDING.georgianLabel, textOfTag("dose_status_${dose.id}"))
        list.performScrollToNode(hasTestTag("refill_30_${med.id}"))
        compose.onNodeWithTag("refill_30_${med.id}").performClick()
        // 10 pills plus the 30 refill give 40, and the screen shows the new stock before the push
        // completes.
        compose.onNodeWithTag("stock_${med.id}").assertTextContains("მარაგი: 40 აბი", substring = true)
        waitFor { serverMedications(vm)?.singleOrNull()?.getInt("totalPills") == 40 }
        // The test alarm rings this dose: it becomes the active alarm and its status becomes
        // ALARMING.
        compose.onNodeWithTag("test_alarm_${med.id}").performClick()
        waitForTag("active_alarm_dialog")
        assertEquals(dose.id, vm.activeAlarm.value?.id)
        assertEquals(DoseStatus.ALARMING, vm.doseEvents.value.first { it.id == dose.id }.status)
    }

    @Test fun dataEntryCardsOpenTheirScreensAndRefillAdds30And60() {
        val vm = signedInCaregiver()
        val med = twiceDailyMedication("Aspirin", 10)
        vm.addMedicationManually(med)
        compose.onNodeWithTag("tab_DATA_ENTRY").performClick()
        val list = waitForTag("data_entry_tab_screen")
        list.performScrollToNode(hasTestTag("entry_refill_60_${med.id}"))
        compose.onNodeWithTag("entry_refill_30_${med.id}").performClick()
        compose.onNodeWithTag("entry_refill_60_${med.id}").performClick()
        // 10 + 30 + 60 = 100 pills after both refill buttons.
        waitFor { vm.medications.value.single().totalPills == 100 }
        // Clicks the clickable node inside the tagged card, not the tagged node itself.
        fun card(tag: String) {
            list.performScrollToNode(hasTestTag(tag))
            compose.onNode(hasClickAction() and hasAnyAncestor(hasTestTag(tag))).performClick()
        }
        card("entry_card_manual_med")
        waitForTag("add_medication_dialog")
        compose.onNodeWithText("გაუქმება").performScrollTo().performClick()
        card("entry_card_add_patient")   // the account has its one patient
        waitForToast("ერთ ანგარიშზე ერთი ადამიანის დამატება შეიძლება")
        // The refusal comes as a toast only, and the add-patient dialog never opens.
        assertTrue(compose.onAllNodes(hasTestTag("add_patient_dialog")).fetchSemanticsNodes().isEmpty())
        card("entry_card_web_portal")
        waitForTag("web_portal_url")
        // The portal dialog shows the server's baseUrl as its address.
        assertEquals(server.baseUrl, textOfTag("web_portal_url"))
        compose.onNodeWithTag("web_portal_close").performClick()
        waitFor { compose.onAllNodes(hasTestTag("web_portal_dialog")).fetchSemanticsNodes().isEmpty() }
        card("entry_card_ai_prescription")
        waitForTag("prescription_ai_scanner_screen")
    }

    @Test fun addPatientIsAddedToANewAccountAndRefusedInSelfCare() {
        // Starts from an account with no patient, so the first add is allowed.
        val vm = signedInCaregiver(patient = null)
        compose.onNodeWithTag("dashboard_add_patient").performClick()
        waitForTag("patient_name_input").performTextInput("ბაბუა")
        compose.onNodeWithTag("confirm_add_patient_btn").performScrollTo().performClick()
        waitForToast("დაემატა 'ბაბუა'")
        compose.onNodeWithTag("dashboard_patient_name").assertTextEquals("ბაბუა")
        waitFor { server.account(CAREGIVER_EMAIL)!!.patients.size == 1 }
        // Switches self mode on directly in the repository; the add-patient card must then be
        // refused, and the patient count stays at 1.
        vm.reflectedRepository.setSelfMode(true)
        compose.onNodeWithTag("tab_DATA_ENTRY").performClick()
        val list = waitForTag("data_entry_tab_screen")
        list.performScrollToNode(hasTestTag("entry_card_add_patient"))
        compose.onNode(hasClickAction() and hasAnyAncestor(hasTestTag("entry_card_add_patient"))).performClick()
        waitForToast("ეს ანგარიში მხოლოდ თქვენთვისაა")
        assertEquals(1, vm.patients.value.size)
    }

    @Test fun addMedicationNeedsANameAndAScannedBoxThenIsSavedAndPushed() {
        val vm = signedInCaregiver()
        compose.onNodeWithTag("dashboard_add_medication").performClick()
        val save = waitForTag("confirm_add_med_btn")
        compose.onNodeWithTag("med_name_input").performTextInput("Cardiomagnyl")
        save.performScrollTo().assertIsNotEnabled()   // no box scanned yet
        compose.onNodeWithTag("med_scan_box_button").performScrollTo().performClick()
        waitForTag("barcode_capture_button").performClick()
        // Delivers an EAN-13 scan of the barcode to the open capture screen; the test needs answer
        // to return true.
        scenario!!.onActivity { assertTrue(CameraStandIn.answer(it, "4860012345676", BarcodeFormat.EAN_13)) }
        waitForText("კოლოფი დასკანირებულია ✓")
        // Clearing the name after the scan checks the name rule separately from the scan rule.
        compose.onNodeWithTag("med_name_input").performTextClearance()
        save.performScrollTo().assertIsNotEnabled()   // box scanned, name missing
        compose.onNodeWithTag("med_name_input").performScrollTo().performTextInput("Cardiomagnyl")
        // The 19:00 chip, the typed 13.30 and 08:00, which is already selected by default, give
        // three times. The saved list shows 13.30 stored as 13:30 and all times in sorted order.
        compose.onNodeWithTag("med_time_19:00").performScrollTo().performClick()
        compose.onNodeWithTag("med_more_toggle").performScrollTo().performClick()
        compose.onNodeWithTag("med_times_input").performScrollTo().performTextInput("13.30")
        compose.onNodeWithTag("med_dosage_input").performScrollTo().performTextInput("75 mg")
        // The stock field is cleared first because it already holds a value.
        compose.onNodeWithTag("med_stock_input").performTextClearance()
        compose.onNodeWithTag("med_stock_input").performTextInput("60")
        save.performScrollTo().assertIsEnabled().performClick()
        waitForToast("ახალი წამალი 'Cardiomagnyl' დამატებულია")
        val med = vm.medications.value.single()
        assertEquals(listOf("08:00", "13:30", "19:00"), med.scheduledTimes)
        assertEquals(listOf("75 mg", "4860012345676", "60"), listOf(med.dosage, med.barcode, "${med.totalPills}"))
        waitForTag("dashboard_med_${med.id}")
        waitFor { serverMedications(vm)?.singleOrNull()?.getString("barcode") == "4860012345676" }
        // Three scheduled times give three dose events.
        assertEquals(3, vm.doseEvents.value.size)
    }

    @Test fun pairingQrShowsALinkWithThePatientKeyWhoseHashTheServerHolds_anEditsPushItStopsIsNoError() {
        val vm = signedInCaregiver()
        // Slows every reply by one second, so the push started next is still in flight when the QR
        // opens.
        server.replyDelayMs = 1000
        val n = server.requests.size
        vm.addMedicationManually(twiceDailyMedication("Aspirin", 6)) // its push is on the way when the QR is opened
        // Looks only at requests made after n, waiting until the patient PUT has been sent.
        waitFor { server.requests.drop(n).any { it.startsWith("PUT /api/e2e/patient/") } }
        compose.onNodeWithTag("open_pairing_qr").performClick()
        waitFor { compose.onAllNodes(hasTestTag("pairing_link_text"), true).fetchSemanticsNodes().isNotEmpty() }
        // Opening the QR must not show the stopped push as an unexpected-error toast.
        assertFalse(ShadowToast.showedToast("მოულოდნელი შეცდომა (JobCancellationException). სცადეთ თავიდან."))
        val pairing = E2e.parsePairing(textOfTag("pairing_link_text"))!!
        val pid = vm.currentPatient.value!!.id
        // The link carries the patient's own key.
        assertArrayEquals(vm.reflectedRepository.keyFor(pid), pairing.key)
        val held = BackendStandIn::class.java.getDeclaredField("pairingHashes").apply { isAccessible = true }.get(server) as Map<*, *>
        // The server holds the SHA-256 hex of the pairing token, read from its private map, not
        // the token itself.
        assertTrue(BackendStandIn.sha256Hex(pairing.token) in held.keys)
    }

    @Test fun rulesRefillDaysNextPatientPriceAndMedicationWithoutPatientId() {
        // refill is due at the threshold: 6 pills at 2 a day = 3 days
        val med = twiceDailyMedication("Aspirin", 6)
        // 6 pills / (2 doses × 1 pill) = 3 days, which is the refill threshold.
        assertEquals(3, med.getRemainingDays())
        assertTrue(med.isRefillNeeded())
        // 8 pills last 4 days, so no refill is due.
        assertFalse(med.copy(totalPills = 8).isRefillNeeded())
        // With 0 pills per dose the remaining days come out as 0.
        assertEquals(0, med.copy(pillsPerDose = 0).getRemainingDays())
        // the next patient's price follows the stand-in's prices after a refresh
        server.basePatientPrice = 6.5; server.secondPatientPrice = 5.5; server.thirdPatientPrice = 4.5; server.additionalPatientPrice = 3.5
        val repo = MedConfirmRepository()
        runBlocking { repo.refreshPricingNow() }
        // Indexes 0 to 3 take the four prices set on the server; index 4 and later repeat the
        // additional price of 3.5.
        assertEquals(listOf(6.5, 5.5, 4.5, 3.5, 3.5), (0..4).map { MultiObjectPricing.getNextPatientCost(it) })
        // The first patient costs the base price, 6.5.
        assertEquals(6.5, repo.addNewPatient("ბებო", 80, "დედა", "", emptyList())!!.monthlyPriceUsd, 0.0)
        // a medication without a patient id belongs to the first patient only
        val first = repo.patients.value.single()
        // Writes the repository's underscored flows directly, adding a second patient p2 without
        // going through the server.
        repo._patients.value = listOf(first, PatientProfile("p2", "ბაბუა", 82, "მამა", "", "", ""))
        repo._medications.value = listOf(med)
        // Idling the main looper lets the derived medications list update before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(med), repo.medications.value)
        repo.selectPatient("p2")
        shadowOf(Looper.getMainLooper()).idle()
        // Once p2 is selected, the medication without a patient id no longer shows.
        assertTrue(repo.medications.value.isEmpty())
    }
}
