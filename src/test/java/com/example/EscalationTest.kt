/*
 * Tests of missed-dose escalation on the patient's and the caregiver's phones, of the background
 * MissedBackup pass and of push-token registration. Tests fire and fast-forward alarms through the
 * ViewModel. They then check dose status, the server's events and pushes, and the notifications
 * posted. Missed reports are server events whose ids start with m-, and confirmed doses start with
 * d-. MissedBackup works from the ringing entries in DeviceSessionStore, whose stored ring times
 * the tests move back to make them old enough to report.
 */
package com.example

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.work.WorkManager
import com.example.alarm.DoseAlarmReceiver
import com.example.alarm.DoseAlarmScheduler
import com.example.alarm.MissedBackup
import com.example.alarm.NunuMessagingService
import com.example.crypto.E2e
import com.example.data.DeviceSessionStore
import com.example.data.model.DoseStatus
import com.example.data.model.VerificationType
import com.example.data.repository.KeyState
import com.google.firebase.messaging.RemoteMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class EscalationTest : AppTestBase() {
    private val email = "nino@nunu.test"
    /**
     * Just over the 15 minutes after which, as these tests check, an unconfirmed ringing entry is
     * reported.
     */
    private val sixteenMinutes = 16 * 60 * 1000L

    /**
     * Ids of the account's server events that are missed reports.
     */
    private fun missedIds() = server.eventsOf(email).map { it.id }.filter { it.startsWith("m-") }

    /** Flow 4: the patient's phone escalates and reports; the stand-in's `check` push wakes the caregiver's phone. */
    @Test fun unconfirmedAlarmEscalatesOnPatientPhone_checkPushNotifiesCaregiverOnce() {
        val med = enteredMedication()
        val caregiver = caregiverPhone(email, med)
        patientPhone(caregiver.links[0], med)
        viewModel().onAlarmFired("08:00")
        // Fast-forward skips the wait before the alarm escalates.
        waitForTag("alarm_fast_forward").performClick()
        waitFor { viewModel().doseEvents.value.single().status == DoseStatus.ESCALATED }
        waitFor { missedIds().size == 1 }
        compose.onNodeWithTag("active_alarm_dialog").assertDoesNotExist()
        compose.onNodeWithTag("escalation_popup").assertDoesNotExist() // the popup is the caregiver's
        // Exactly one push went to this account, and its data is only the type check.
        assertEquals(listOf(mapOf("type" to "check")), server.sentPushes.filter { it.email == email }.map { it.data })

        // The caregiver's phone: signed in again, with the recovery key.
        newPhone()
        launch()
        signIn(email, "password-123")
        // A phone without the master key asks for the recovery key; the key saved earlier brings
        // it to READY.
        waitFor { viewModel().keyState.value == KeyState.NEED_RECOVERY }
        viewModel().submitRecoveryKey(caregiver.recovery)
        waitFor { viewModel().keyState.value == KeyState.READY }
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val nm = shadowOf(manager)
        val service = Robolectric.buildService(NunuMessagingService::class.java).create().get()
        val check = RemoteMessage.Builder("nunu@fcm").addData("type", "check").build()
        // A check push posts one notification whose title contains the patient's name.
        service.onMessageReceived(check)
        assertEquals(1, nm.allNotifications.size)
        assertTrue(shadowOf(nm.allNotifications[0]).contentTitle.contains("ბებია"))
        manager.cancelAll() // seen and swiped away: the next check must not bring it back
        service.onMessageReceived(check)
        // After cancelAll, a second check posts nothing again.
        assertEquals(0, nm.allNotifications.size)
    }

    @Test fun caregiverTestAlarmEscalatesToPopupWithCallAndAlert() {
        val med = enteredMedication()
        // With no caregiver-side links, the escalation from the test alarm appears on this phone
        // as the popup.
        caregiverPhone(email, med, links = 0)
        waitForTag("caregiver_dashboard_screen").performScrollToNode(hasTestTag("test_alarm_${med.id}"))
        compose.onNodeWithTag("test_alarm_${med.id}").performClick()
        waitForTag("alarm_fast_forward").performClick()
        waitForTag("escalation_popup")
        compose.onNodeWithTag("escalation_call").performClick()
        waitForToast("დარეკვა")
        compose.onNodeWithTag("escalation_dismiss").performClick()
        // After dismissing the popup, exactly one alert stays in the ViewModel and is listed on
        // the dashboard.
        val alert = viewModel().escalationAlerts.value.single()
        waitForTag("caregiver_dashboard_screen").performScrollToNode(hasTestTag("alert_${alert.id}"))
        assertEquals(DoseStatus.ESCALATED, viewModel().doseEvents.value.single().status)
    }

    @Test fun selfCareEscalationOnlyMarksTheDoseMissed() {
        val med = enteredMedication()
        caregiverPhone(email, med, forSelf = true, links = 0)
        val vm = viewModel()
        vm.onAlarmFired("08:00")
        waitForTag("alarm_fast_forward").performClick()
        waitForToast("გამოტოვებულად ჩაიწერა")
        assertEquals(DoseStatus.MISSED, vm.doseEvents.value.single().status)
        assertTrue(vm.escalationAlerts.value.isEmpty())
        compose.onNodeWithTag("escalation_popup").assertDoesNotExist()
        // In self care, nothing is reported to the server.
        assertTrue(server.eventsOf(email).isEmpty())
    }

    @Test fun missedBackupReportsAnUnconfirmedTimeOnce_notATakenOne() {
        val med = enteredMedication(times = listOf("08:00", "20:00"))
        patientPhone(caregiverPhone(email, med).links[0], med)
        val vm = viewModel()
        vm.onAlarmFired("08:00")
        // Confirms the 08:00 dose by its barcode, then waits for its d- event on the server.
        vm.onVerificationPerformed(VerificationType.BARCODE, med.barcode)
        waitFor { server.eventsOf(email).any { it.id.startsWith("d-") } }

        for (time in listOf("08:00", "20:00"))
            // Fires both receivers directly, as the alarm manager would.
            DoseAlarmReceiver().onReceive(context, Intent().putExtra(DoseAlarmScheduler.EXTRA_TIME, time))
        // The receiver queues unique work named after the time; the single entry for 20:00 shows
        // it was queued once.
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("missed_backup_20:00").get().size)
        assertTrue(runBlocking { MissedBackup.run(context) })
        assertTrue(missedIds().isEmpty()) // not yet 15 minutes

        // Both rang 16 minutes ago: before 00:16, that is the previous day, when neither dose was taken.
        var rang = 0L
        // Each entry reads as time|millis; it is re-added with its ring time moved 16 minutes
        // earlier.
        DeviceSessionStore.ringing().forEach { e ->
            rang = e.substringAfter("|").toLong() - sixteenMinutes
            DeviceSessionStore.addRinging(e.substringBefore("|"), rang)
        }
        // Two passes in a row: the id list below shows the second pass reported nothing new.
        assertTrue(runBlocking { MissedBackup.run(context) })
        assertTrue(runBlocking { MissedBackup.run(context) })
        val format = SimpleDateFormat("yyyyMMdd", Locale.US)
        val day = format.format(Date(rang))
        // If 16 minutes back is still today, only 20:00 is missed, because 08:00 was taken today.
        // Before 00:16 both times fall on the previous day, when neither was taken.
        val missed = if (day == format.format(Date())) listOf("20:00") else listOf("08:00", "20:00")
        // A missed id is m- plus the dose event id with its d- prefix removed, for the same
        // medication, day and time.
        assertEquals(missed.map { "m-" + E2e.eventId(med.id, day, it).removePrefix("d-") }.sorted(), missedIds().sorted())
        // Every reported entry is cleared.
        assertTrue(DeviceSessionStore.ringing().isEmpty())
    }

    @Test fun backupPassDropsMalformedEntryAndStopsOn401() {
        val med = enteredMedication()
        patientPhone(caregiverPhone(email, med).links[0], med)
        DeviceSessionStore.addRinging("08:00|x", 0) // stored as "08:00|x|0": its ring time is unreadable
        assertTrue(runBlocking { MissedBackup.run(context) })
        // The malformed entry is dropped, not kept.
        assertTrue(DeviceSessionStore.ringing().isEmpty())

        DeviceSessionStore.addRinging("08:00", System.currentTimeMillis() - sixteenMinutes)
        // Revoking the device sessions makes the next event report get 401.
        server.revokeDeviceSessions(email)
        // The pass still returns true after the 401.
        assertTrue(runBlocking { MissedBackup.run(context) })
        assertEquals(1, DeviceSessionStore.ringing().size) // kept for a later pass
        assertTrue(missedIds().isEmpty())
        assertTrue(server.requests.contains("POST /api/e2e/device/event -> 401"))
    }

    @Test fun pushRegistrationReachesTheStandIn() {
        server.seedAccount(email, "password-123", "ნინო")
        launch()
        signIn(email, "password-123") // enrolled at once, without a restart
        // With no Firebase app the registration carries an error, but it still reaches the server
        // under this email.
        waitFor { server.pushRegistrations.any { it.email == email && it.error?.contains("no firebase app") == true } }
        launch() // the app starts again with the stored session
        // A restart with the stored session registers again, giving two in all.
        waitFor { server.pushRegistrations.count { it.email == email } == 2 }
        // A new token from the messaging service is sent to the server as well.
        Robolectric.buildService(NunuMessagingService::class.java).create().get().onNewToken("push-token-1")
        waitFor { server.pushRegistrations.any { it.email == email && it.token == "push-token-1" } }
    }
}
