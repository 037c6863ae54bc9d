/*
 * Drives the app end to end under Robolectric against the test server. The helper extensions build
 * a caregiver's phone through MainActivity's ViewModel, wipe local session and key state to act as
 * a second install, and pair that phone by opening a caregiver link. The tests cover several
 * paths: pairing by pasted text, by scanned QR and by a second link while already paired; cold
 * starts from scheduled dose alarms that are confirmed or escalated; box scans with a denied
 * camera, wrong codes, stock and refill; and self-care doses. Each test creates its own account
 * first, because newPhone resets only the phone and never the server.
 */
package com.example

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.alarm.DoseAlarmReceiver
import com.example.alarm.DoseAlarmScheduler
import com.example.data.DeviceSessionStore
import com.example.data.model.CourseType
import com.example.data.model.DoseStatus
import com.example.data.model.Medication
import com.example.data.repository.KeyState
import com.example.medconfirm.network.RetrofitClient
import com.example.stubs.AndroidKeyStoreStandIn
import com.example.stubs.CameraStandIn
import com.example.stubs.processStart
import com.example.ui.components.decodeBarcode
import com.example.ui.components.qrBitmap
import com.google.zxing.BarcodeFormat
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A medication as the caregiver enters it (id "med-1"). */
internal fun enteredMedication(barcode: String = "5901234123457", pills: Int = 30, perDose: Int = 1, times: List<String> = listOf("08:00")) =
    Medication("med-1", "ასპირინი", "100 მგ", barcode, "", CourseType.CHRONIC, pills, perDose, times)

/** What the caregiver's phone leaves behind: pairing links for its patient and the recovery key text. */
internal class CaregiverPhone(val links: List<String>, val recovery: String)

/**
 * The caregiver's phone, prepared through a launched MainActivity's ViewModel: registers with the invite code
 * (for a patient, or for self), adds [med], opens [links] pairing links, and waits until the debounced push
 * has put the account on the stand-in.
 */
internal fun AppTestBase.caregiverPhone(email: String, med: Medication, forSelf: Boolean = false, links: Int = 1): CaregiverPhone {
    launch()
    val vm = viewModel()
    // With forSelf true the caregiver is registered as their own patient; the self-care tests rely
    // on this and ask for no links.
    vm.registerCaregiverWithPatient("ნინო", email, "password-123", "ბებია", "NUNU-PROV-2026", forSelf)
    // Registration completes asynchronously, so the recovery text is read only once the key state
    // reaches SHOW_RECOVERY.
    waitFor { vm.keyState.value == KeyState.SHOW_RECOVERY }
    val recovery = vm.recoveryText.value
    // Confirming the recovery key and closing the leftover dialogs comes before adding the
    // medication, so the medication goes through the normal signed-in state.
    vm.confirmRecoverySaved()
    vm.dismissRegistrationSuccessDialog()
    vm.closeAddMedDialog()
    vm.addMedicationManually(med)
    // Each index asks for a separate pairing payload, and links = 0 yields an empty list. The
    // callback fires later, so every link is awaited before the next one is requested. Separate
    // links let a test use a second link after the first is spent.
    val out = (1..links).map {
        var link: String? = null
        vm.createPairingPayload(vm.selectedPatientId.value) { link = it }
        waitFor { link != null }
        link!!
    }
    // Only requests after this point count. For example, with 12 requests logged, drop(12)
    // inspects the 13th onward, so an account PUT sent earlier by registration cannot end the
    // wait.
    val n = server.requests.size
    waitFor { server.requests.drop(n).contains("PUT /api/e2e/account -> 200") }
    return CaregiverPhone(out, recovery)
}

/** Another phone (a fresh install) against the same stand-in. */
internal fun AppTestBase.newPhone() {
    // Closing the activity first keeps the old ViewModel from writing into the store being reset
    // below.
    scenario?.close()
    scenario = null
    // The store's cached preferences field is nulled by reflection and its file is deleted, so the
    // init below starts with no session from the previous phone.
    DeviceSessionStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(DeviceSessionStore, null)
    context.deleteSharedPreferences("device_session")
    RetrofitClient.setAuthToken(null)
    // Clearing the key store drops the master key as well, so nothing encrypted by the old install
    // can be read back.
    AndroidKeyStoreStandIn.clear()
    DeviceSessionStore.init(context)
    // The wiped preferences no longer hold the server address, so the fresh store is pointed at
    // the test server again.
    DeviceSessionStore.saveServerUrl(server.baseUrl)
}

/**
 * Launches MainActivity with a VIEW intent carrying the link as its data, as tapping the link on a
 * phone would.
 */
internal fun AppTestBase.openLink(link: String) =
    launch(Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(link)))

/** A fresh phone paired by opening the caregiver's [link]: the patient's home shows [med]. */
internal fun AppTestBase.patientPhone(link: String, med: Medication) {
    newPhone()
    openLink(link)
    waitForText(med.name)
    // The patient name shown comes from the caregiver's registration, which proves the pairing
    // reached that caregiver's account.
    compose.onNodeWithTag("elderly_patient_name").assertTextEquals("ბებია")
}

class PatientDeviceTest : AppTestBase() {
    /**
     * The same address is used for registration and for looking up server events and pushes.
     */
    private val email = "nino@nunu.test"

    /** Scans the ringing dose's box: the alarm's scan button, then the camera answers with [code]. */
    private fun scanBox(code: String, format: BarcodeFormat = BarcodeFormat.EAN_13) {
        // The order matters: the alarm's scan button opens the capture screen, and the capture
        // button must be pressed before the camera can be answered inside the activity.
        waitForTag("alarm_scan_button").performClick()
        waitForTag("barcode_capture_button").performClick()
        // The assertion requires CameraStandIn.answer to report that it delivered the code.
        scenario!!.onActivity { assertTrue(CameraStandIn.answer(it, code, format)) }
    }

    private fun openPairingField() {
        // The device code field is hidden until this text is clicked, and the wait holds until the
        // field is composed.
        compose.onNodeWithText("მაქვს მოწყობილობის დაკავშირების კოდი").performClick()
        waitForTag("auth_input_device_code")
    }

    @Test fun pastedLinkPairsAndShowsTheMedications_usedLinkIsRefused() {
        val med = enteredMedication()
        val link = caregiverPhone(email, med).links[0]
        newPhone()
        launch()
        openPairingField()
        compose.onNodeWithTag("auth_input_device_code").performTextInput(link)
        compose.onNodeWithText("კოდის გააქტიურება").performClick()
        waitForText(med.name)
        waitForTag("elderly_home")

        // A second fresh phone tries the same link. The refusal toast and the missing token show
        // that a link pairs only once.
        newPhone()
        launch()
        openPairingField()
        compose.onNodeWithTag("auth_input_device_code").performTextInput(link)
        compose.onNodeWithText("კოდის გააქტიურება").performClick()
        waitForToast("უკვე გამოყენებულია")
        assertNull(DeviceSessionStore.token())
    }

    @Test fun scannedQrPairs_blankPictureAndForeignQrGiveTheirMessages() {
        val med = enteredMedication()
        val link = caregiverPhone(email, med).links[0]
        newPhone()
        launch()
        openPairingField()
        compose.onNodeWithTag("auth_scan_qr").performClick()
        waitForTag("barcode_capture_button").performClick()
        // A blank picture leaves the capture screen open with its error, which is why the capture
        // button can be pressed again at once.
        scenario!!.onActivity { assertTrue(CameraStandIn.answerBlank(it)) }
        waitForTag("barcode_capture_error")
        compose.onNodeWithTag("barcode_capture_button").performClick()
        // A readable QR that is not a pairing link closes capture with a toast. Scanning is then
        // opened again from the pairing field.
        scenario!!.onActivity { assertTrue(CameraStandIn.answer(it, "https://example.com/menu")) }
        waitForToast("QR კოდი არასწორია")

        compose.onNodeWithTag("auth_scan_qr").performClick()
        waitForTag("barcode_capture_button").performClick()
        scenario!!.onActivity { assertTrue(CameraStandIn.answer(it, link)) }
        waitForText(med.name)
        waitForTag("elderly_home")
        // about 1 in 150 links draws a QR that is found only as a pure barcode
        val pure = "http://127.0.0.1:36377/p#E7G-ow-YAzB_9Z5SbFvj3w.OumEXMKFWrG7U-LU315jHPFMMQODp5fn3f6DeR9czjA"
        // The fixed link is rendered by qrBitmap and read back by decodeBarcode, and it must
        // decode to the same text.
        assertEquals(pure, decodeBarcode(qrBitmap(pure).asAndroidBitmap()))
    }

    @Test fun linkOpenedWhileSignedInAsksFirst_cancelKeeps_confirmSwitches() {
        val med = enteredMedication()
        val links = caregiverPhone(email, med, links = 2).links
        // The first link pairs without a prompt. The second link is saved so it can be opened on a
        // phone that is already paired.
        patientPhone(links[0], med) // a link opened on a fresh phone pairs at once
        val first = DeviceSessionStore.token()!!
        // Counts sync requests so each phase can wait for a sync that happens after the prompt
        // appears.
        fun deviceSyncs() = server.requests.count { it.startsWith("GET /api/e2e/device/sync") }

        var syncs = deviceSyncs()
        openLink(links[1])
        waitForText("Caregiver pairing request")
        waitFor { deviceSyncs() > syncs }
        // Cancelling clears the pending link and keeps the first pairing's token, so the home
        // screen still shows the medication.
        compose.onNodeWithText("Cancel").performClick()
        waitFor { viewModel().pendingPairLink.value == null }
        assertEquals(first, DeviceSessionStore.token())
        waitForText(med.name)

        syncs = deviceSyncs()
        openLink(links[1])
        waitForText("Caregiver pairing request")
        waitFor { deviceSyncs() > syncs }
        compose.onNodeWithText("Accept").performClick()
        // Accepting replaces the token with a different non-null one.
        waitFor { DeviceSessionStore.token().let { it != null && it != first } }
        waitForText(med.name)
        // Exactly two successful pair calls are expected: the first pairing and the accepted one.
        // The cancelled prompt adds none.
        assertEquals(2, server.requests.count { it == "POST /api/e2e/pair -> 200" })
    }

    /** The app is not running when a dose time comes; the network answers as slowly as a real one. */
    @Test fun doseTimeStartsTheAppWithAFullScreenAlarm_rightBoxConfirms_unconfirmedEscalatesAfter15Minutes() {
        val med = enteredMedication(times = listOf("08:00", "20:00"))
        patientPhone(caregiverPhone(email, med).links[0], med)
        val am = shadowOf(context.getSystemService(AlarmManager::class.java))
        // Two dose times give two scheduled alarms, and both must exist before any is looked up.
        waitFor { am.scheduledAlarms.size == 2 }
        // From here the server delays every reply by 300 ms.
        server.replyDelayMs = 300
        fun coldStart(time: String) {
            // Picks the alarm whose saved intent carries this time. For example, "08:00" formats
            // the trigger's hour and minute as 08:00, and the trigger must still lie in the
            // future.
            val alarm = am.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getStringExtra(DoseAlarmScheduler.EXTRA_TIME) == time }
            val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
            assertEquals(time, "%02d:%02d".format(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))
            assertTrue(alarm.triggerAtMs > System.currentTimeMillis())
            // Closing the activity and calling processStart puts the app in a not-running state
            // before the receiver gets the alarm's own intent.
            scenario?.close()
            processStart()
            DoseAlarmReceiver().onReceive(context, shadowOf(alarm.operation).savedIntent)
            // The receiver must start MainActivity carrying the dose time, and that started intent
            // is then launched.
            val started = shadowOf(context as Application).nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component?.className)
            assertEquals(time, started.getStringExtra(DoseAlarmScheduler.EXTRA_TIME))
            launch(started) // the phone's app comes up with the dose time
            waitForTag("active_alarm_dialog")
            waitForText(med.name)
        }

        coldStart("08:00")
        val countdown = compose.onNodeWithTag("alarm_countdown").fetchSemanticsNode().config[SemanticsProperties.Text][0].text
        // A countdown reading 14:xx or 15:xx means the 15-minute window has just begun, with a
        // second allowed to pass.
        assertTrue(countdown, Regex("1[45]:\\d\\d").matches(countdown))
        scanBox(med.barcode)
        // One pill per dose is taken from 30, which leaves 29.
        waitForText("დარჩენილია: 29 აბი")
        // A confirmed dose reaches the server as an event whose id begins with "d-".
        waitFor { server.eventsOf(email).any { it.id.startsWith("d-") } }

        coldStart("20:00")
        // Fast-forwarding stands for the unconfirmed 15 minutes. Escalation then records an event
        // whose id begins with "m-" and closes the alarm.
        waitForTag("alarm_fast_forward").performClick() // nobody scans: the 15 minutes are up
        waitFor { server.eventsOf(email).any { it.id.startsWith("m-") } }
        compose.onNodeWithTag("active_alarm_dialog").assertDoesNotExist()
        // The list must hold exactly one push for this account, a check request. The confirmed
        // morning dose therefore sent no push.
        assertEquals(listOf(mapOf("type" to "check")), server.sentPushes.filter { it.email == email }.map { it.data })
    }

    @Test fun rightBoxConfirmsWithStockAndRefill_anotherBoxKeepsTheAlarm() {
        // With four pills and two per dose, one confirmed dose leaves 2, which the test expects to
        // raise the refill warning.
        val med = enteredMedication(barcode = "5901234123457", pills = 4, perDose = 2)
        patientPhone(caregiverPhone(email, med).links[0], med)
        val vm = viewModel()
        vm.onAlarmFired("08:00")
        // With the camera denied, the capture button must start a permission request for the
        // camera alone. A denied result is then fed back so the missing-permission message
        // appears.
        shadowOf(context as Application).denyPermissions(Manifest.permission.CAMERA)
        waitForTag("alarm_scan_button").performClick()
        waitForTag("barcode_capture_button").performClick()
        scenario!!.onActivity {
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(it).nextStartedActivityForResult.intent.action)
            val asked = shadowOf(it).lastRequestedPermission!!
            assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
            it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        waitForText("ნებართვა არ არის მიცემული")
        compose.onNodeWithTag("barcode_capture_cancel").performClick()
        // Permission is granted before scanning again. The wrong code shows the wrong-box message,
        // and OK returns to the still-ringing alarm with no server events.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        scanBox("4006381333931")
        waitForText("არასწორი კოლოფი")
        compose.onNodeWithTag("verification_result_ok").performClick()
        waitForTag("active_alarm_dialog")
        assertTrue(server.eventsOf(email).isEmpty())

        scanBox("5901234123457")
        waitForText("წამალი მიღებულია!")
        waitForText("დარჩენილია: 2 აბი")
        compose.onNodeWithTag("verification_refill_warning").assertExists()
        // The single dose is confirmed locally and then sent to the server as a "d-" event. OK
        // closes the alarm.
        assertEquals(DoseStatus.CONFIRMED_TAKEN, vm.doseEvents.value.single().status)
        waitFor { server.eventsOf(email).any { it.id.startsWith("d-") } }
        compose.onNodeWithTag("verification_result_ok").performClick()
        compose.onNodeWithTag("active_alarm_dialog").assertDoesNotExist()
    }

    @Test fun selfCareShowsOwnDosesOnDashboard_confirmedOnThisPhone() {
        val med = enteredMedication(barcode = "4006381333931")
        caregiverPhone(email, med, forSelf = true, links = 0)
        // A self-care account shows its own doses on the dashboard, so no patient phone is paired.
        waitForText("ჩემი წამლები")
        waitForText(med.name)
        val vm = viewModel()
        val dose = vm.doseEvents.value.single()
        // Each dose has its own scan button tagged with the dose id.
        compose.onNodeWithTag("dose_scan_${dose.id}").performClick()
        waitForTag("barcode_capture_button").performClick()
        scenario!!.onActivity { assertTrue(CameraStandIn.answer(it, "4006381333931", BarcodeFormat.EAN_13)) }
        waitForText("წამალი მიღებულია!")
        assertEquals(DoseStatus.CONFIRMED_TAKEN, vm.doseEvents.value.single().status)
        // The confirmation is stored in the phone's self-taken list, and the server receives no
        // event.
        assertEquals(1, DeviceSessionStore.selfTaken().size)
        assertTrue(server.eventsOf(email).isEmpty())
    }

    @Test fun firstScanBindsBarcode_leadingZerosIgnored_stockNeverBelowZero() {
        // An empty barcode means the first scan is accepted and binds its code. One pill against
        // two per dose tests the lower bound.
        val med = enteredMedication(barcode = "", pills = 1, perDose = 2, times = listOf("08:00", "20:00"))
        caregiverPhone(email, med, forSelf = true, links = 0)
        val vm = viewModel()
        vm.onAlarmFired("08:00")
        scanBox("00123", BarcodeFormat.CODE_128)
        waitForText("დარჩენილია: 0 აბი")
        // The code is stored exactly as scanned, leading zeros included, and stock goes 1 − 2 → 0
        // rather than −1.
        assertEquals("00123", vm.medications.value.single().barcode)
        compose.onNodeWithTag("verification_result_ok").performClick()

        vm.onAlarmFired("20:00")
        // "123" matches the stored "00123" because leading zeros are ignored. Stock stays at 0,
        // and both doses end confirmed.
        scanBox("123", BarcodeFormat.CODE_128)
        waitForText("წამალი მიღებულია!")
        waitForText("დარჩენილია: 0 აბი")
        assertEquals(0, vm.medications.value.single().totalPills)
        assertTrue(vm.doseEvents.value.all { it.status == DoseStatus.CONFIRMED_TAKEN })
    }
}
