package com.example

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.example.data.DeviceSessionStore
import com.example.data.model.CourseType
import com.example.data.model.Medication
import com.example.data.repository.AuthState
import com.example.data.repository.KeyState
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Through the repository, RetrofitClient and the backend stand-in: the round trip and the error codes the client tells apart. */
class NetworkTest : AppTestBase() {
    private val email = "nino@nunu.test"

    /** Pushed blobs read back and decrypted by a new start (which restores the session without typing), then "sync now". */
    @Test fun caregiverSyncRoundTripThroughRestartAndSyncNow() {
        launch()
        val vm = viewModel()
        vm.registerCaregiverWithPatient("ნინო", email, ACCOUNT_PASSWORD, "ბებო", "NUNU-PROV-2026")
        waitFor { vm.keyState.value == KeyState.SHOW_RECOVERY }
        vm.confirmRecoverySaved()
        vm.addMedicationManually(Medication("m1", "Aspirin", "75 mg", "4860001", "", CourseType.CHRONIC, 30, scheduledTimes = listOf("08:00")))
        waitFor { "PUT /api/e2e/account -> 200" in server.requests }
        assertTrue(server.requests.any { it.startsWith("PUT /api/e2e/patient/") && it.endsWith("-> 200") })

        launch()   // a new start with the stored caregiver session
        waitForTag("caregiver_dashboard_screen")
        val again = viewModel()
        waitFor { again.patients.value.map { it.name } == listOf("ბებო") && again.medications.value.any { it.name == "Aspirin" } }
        val pulls = server.requests.count { it == "GET /api/e2e/sync -> 200" }
        compose.onNodeWithTag("topbar_sync").performClick()
        waitForToast("სინქრონიზაცია დასრულდა ✅ (ადამიანები: 1, წამლები: 1)")
        assertEquals(pulls + 1, server.requests.count { it == "GET /api/e2e/sync -> 200" })
    }

    /** The server already holds another person for this account: the push is refused (403) and the account blob stays unwritten. */
    @Test fun secondPatientPushRefusedWith403() {
        server.seedAccount(email, ACCOUNT_PASSWORD, "ნინო")
        val put = Request.Builder().url(server.baseUrl + "api/e2e/patient/other-phone")
            .header("Authorization", "Bearer " + server.issueToken(email))
            .put("""{"blob":"v2.other"}""".toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(put).execute().use { assertEquals(200, it.code) }
        launch()
        val vm = viewModel()
        vm.loginWithEmail(email, ACCOUNT_PASSWORD)
        waitFor { vm.keyState.value == KeyState.SHOW_RECOVERY }   // first sync made the master key
        vm.addNewPatient("ბებო", 80, "ბებია", "", emptyList())
        waitForToast("ერთ ანგარიშზე ერთი ადამიანის დამატება შეიძლება")
        assertTrue(server.requests.any { it.startsWith("PUT /api/e2e/patient/") && it.endsWith("-> 403") })
        assertNull(server.account(email)!!.blob)
    }

    /** On a paired patient phone: a 400 on a dose event drops it from the queue; a 401 on device sync drops the session. */
    @Test fun deviceEvent400LeavesTheQueueAndSync401DropsTheSession() {
        registerAndPush(email)
        val vm = viewModel()
        var link: String? = null
        vm.createPairingPayload(vm.patients.value.first().id) { link = it }
        waitFor { link != null }
        vm.logout()   // this phone becomes the patient's
        vm.loginWithPairingCode(link!!)
        waitFor { DeviceSessionStore.token() != null }
        DeviceSessionStore.addPending("d-0123456789abcdef", "not-a-blob")
        vm.syncWithServer()
        waitFor { DeviceSessionStore.pending().isEmpty() }
        assertTrue("POST /api/e2e/device/event -> 400" in server.requests)

        server.revokeDeviceSessions(email)
        launch()   // a new start restores the device session; its sync gets 401
        waitFor { "GET /api/e2e/device/sync -> 401" in server.requests && DeviceSessionStore.token() == null }
        waitForTag("auth_main_card")
        assertEquals(AuthState.UNAUTHENTICATED, viewModel().authState.value)
    }
}
