/*
 * Robolectric UI tests of the account flows: registration, sign-in, password reset, setup links,
 * recovery keys and session rules, run against the test server from AppTestBase. The tests drive
 * the Compose UI by text and test tag, wait for screens, toasts or view-model states, and then
 * check DeviceSessionStore, the view model and the server's account records. registerAndPush
 * builds an account with a key and a patient on the server, and reinstall then wipes the phone's
 * local state, so tests that need a second install call them in that order and launch again
 * afterwards.
 */
package com.example

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.crypto.E2e
import com.example.data.DeviceSessionStore
import com.example.data.repository.AuthState
import com.example.data.repository.KeyState
import com.example.medconfirm.network.RetrofitClient
import com.example.stubs.AndroidKeyStoreStandIn
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * One password shared by the helpers, the seeded accounts and the typed forms, so what is seeded
 * and what is typed always match.
 */
internal const val ACCOUNT_PASSWORD = "secret-pass-1"

/** Registers [email] with the patient "ბებო" through the ViewModel, confirms the key; returns the recovery text once both blobs are on the stand-in. */
internal fun AppTestBase.registerAndPush(email: String): String {
    launch()
    val vm = viewModel()
    // Registration of caregiver and patient goes straight through the view model, skipping the
    // form that register in AccountTest walks.
    vm.registerCaregiverWithPatient("ნინო", email, ACCOUNT_PASSWORD, "ბებო", "NUNU-PROV-2026")
    // SHOW_RECOVERY means the master key exists, so the recovery text read next is ready.
    waitFor { vm.keyState.value == KeyState.SHOW_RECOVERY }
    val recovery = vm.recoveryText.value
    // Confirming is what lets the upload go ahead; the wait below watches the server, not the
    // phone.
    vm.confirmRecoverySaved()
    // The wait ends only when the account exists with a key blob and at least one patient; a
    // missing account gives null, which is not true, so the wait goes on.
    waitFor { server.account(email)?.let { it.blob != null && it.patients.isNotEmpty() } == true }
    return recovery
}

/** A new install on the same phone and server: empty key store and session store. */
internal fun AppTestBase.reinstall() {
    // The activity is closed first so nothing uses the stores while they are wiped.
    scenario?.close(); scenario = null
    // Reflection clears the private prefs field of DeviceSessionStore so the init below binds
    // fresh preferences; renaming that field breaks this line at run time.
    DeviceSessionStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(DeviceSessionStore, null)
    RetrofitClient.setAuthToken(null)
    AndroidKeyStoreStandIn.clear()
    // The preferences file is deleted before init, so the new store starts empty, which drops the
    // server URL saved again on the last line.
    context.deleteSharedPreferences("device_session")
    DeviceSessionStore.init(context)
    DeviceSessionStore.saveServerUrl(server.baseUrl)
}

class AccountTest : AppTestBase() {
    private val email = "nino@nunu.test"

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * onNode needs exactly one match, so the sibling text must pick out a single toggleable node.
     */
    private fun tick(besideText: String) =
        compose.onNode(isToggleable() and hasAnySibling(hasText(besideText, substring = true))).performClick()

    /** The recovery key shown is this phone's saved master key; "saved" confirms it. */
    private fun confirmRecoveryDialog() {
        waitForText("თქვენი აღდგენის გასაღები")
        // The recovery text must equal the one derived from the stored master key; the !! fails
        // the test if no key was saved for the address.
        compose.onNodeWithText(E2e.recoveryText(DeviceSessionStore.master(email)!!)).assertExists()
        tick("გასაღები უსაფრთხო ადგილას შევინახე")
        tap("გასაგებია, გავაგრძელოთ")
        // Confirming the dialog moves the key state to READY at once, with no wait.
        assertEquals(KeyState.READY, viewModel().keyState.value)
    }

    /** Walks the registration form from its first step, the caregiver. */
    private fun register(forSelf: Boolean) {
        launch()
        tap("არ გაქვთ ანგარიში? დარეგისტრირდით")
        compose.onNodeWithText("სახელი მომვლელი", substring = true).performTextInput("ნინო")
        compose.onNodeWithTag("auth_email").performTextInput(email)
        compose.onNodeWithTag("auth_password").performTextInput(ACCOUNT_PASSWORD)
        tap("გაგრძელება - ნაბიჯი 2")
        // Self-registration skips the patient name, which is why the self test expects the
        // caregiver's name on the success message.
        if (forSelf) tap("რეგისტრაცია საკუთარი თავისთვის (User for self)")
        else compose.onNodeWithText("სახელი ან მეტსახელი", substring = true).performTextInput("ბებო")
        tap("გაგრძელება - ნაბიჯი 3")
        compose.onNodeWithText("ინვაიტ-კოდი (12 სიმბოლო)").performTextInput("nunu-prov-2026")   // the placeholder's form: 12 letters and digits
        compose.onNodeWithText("დასრულება და რეგისტრაცია").assertIsNotEnabled()   // terms not accepted yet
        tick("მე ვეთანხმები")
        // The submit button enables only after the terms box is ticked, which the two checks
        // around the tick prove.
        compose.onNodeWithText("დასრულება და რეგისტრაცია").assertIsEnabled()
        tap("დასრულება და რეგისტრაცია")
    }

    /**
     * A wrong password must leave the user on the form with an error toast, and the retry then
     * reaches the dashboard.
     */
    @Test fun signInWrongPasswordThenDashboardThenLogOut() {
        server.seedAccount(email, ACCOUNT_PASSWORD, "ნინო ბერიძე")
        launch()
        signIn(email, "wrong-password")
        waitForToast("ელ-ფოსტა ან პაროლი არასწორია")
        // performTextInput adds to what the field holds, so the wrong password is cleared first.
        compose.onNodeWithTag("auth_password").performTextClearance()
        compose.onNodeWithTag("auth_password").performTextInput(ACCOUNT_PASSWORD)
        compose.onNodeWithTag("auth_submit").performScrollTo().performClick()
        waitForTag("caregiver_dashboard_screen")
        assertEquals(email, DeviceSessionStore.caregiverEmail())
        confirmRecoveryDialog()   // first sign-in of an account without data makes its key
        compose.onNodeWithTag("topbar_logout").performClick()
        waitForTag("auth_main_card")
        // Logging out removes the stored caregiver token as well as leaving the dashboard.
        assertNull(DeviceSessionStore.caregiverToken())
    }

    /**
     * For another person the key dialog comes before the success message, and finishing opens the
     * add-medication dialog with self mode off.
     */
    @Test fun registerForAnotherPersonShowsKeyThenSuccessThenAddMedication() {
        register(forSelf = false)
        confirmRecoveryDialog()
        waitForText("ანგარიში შეიქმნა: ბებო")
        compose.onNodeWithTag("registration_success_done").performClick()
        waitForTag("add_medication_dialog")
        assertEquals(false, viewModel().selfMode.value)
    }

    @Test fun registerForOneselfNamesThePatientAfterTheCaregiver() {
        register(forSelf = true)
        waitForText("ანგარიში შეიქმნა: ნინო")
        // Registering for oneself switches the view model into self mode.
        assertTrue(viewModel().selfMode.value)
    }

    @Test fun forgotPasswordResetsWithTheMailedCodeAndSignsIn() {
        server.seedAccount(email, "old-password-1", "ნინო")
        launch()
        waitForTag("auth_email").performTextInput(email)
        compose.onNodeWithTag("auth_reset_password").performScrollTo().performClick()
        // The test waits until the server has issued a reset code, so the code typed next exists.
        waitFor { server.lastResetCode(email) != null }
        compose.onNodeWithTag("auth_reset_code").performTextInput(server.lastResetCode(email)!!)
        compose.onNodeWithTag("auth_password").performTextInput("new-password-1")
        compose.onNodeWithTag("auth_submit").performScrollTo().performClick()
        waitForTag("caregiver_dashboard_screen")
        // The server record holds the new password after the reset.
        assertEquals("new-password-1", server.account(email)!!.password)
    }

    /**
     * A setup link minted from the account's master key, pasted after a reinstall, must restore
     * the very same key bytes and reach READY without a recovery dialog.
     */
    @Test fun setupLinkInThePairingFieldSignsInWithItsMasterKey() {
        registerAndPush(email)
        val key = DeviceSessionStore.master(email)!!
        reinstall()
        launch()
        tap("მაქვს მოწყობილობის დაკავშირების კოდი")
        compose.onNodeWithTag("auth_input_device_code").performTextInput(server.mintSetupLink(email, key))
        tap("კოდის გააქტიურება")
        waitForTag("caregiver_dashboard_screen")
        val vm = viewModel()
        waitFor { vm.patients.value.any { it.name == "ბებო" } }   // the account's data decrypts with it
        assertArrayEquals(key, DeviceSessionStore.master(email))
        assertEquals(KeyState.READY, vm.keyState.value)
    }

    /**
     * Second install: the key is asked for; a key that doesn't open the account is refused; "another account" signs
     * out. 320dp wide: on wider Robolectric screens a platform-width Dialog with a text field never gets idle
     * (robolectric#8460).
     */
    @Config(qualifiers = "w320dp-h914dp")
    @Test fun secondInstallAsksForTheRecoveryKey() {
        // The recovery text from the first install is kept to unlock the account after reinstall.
        val recovery = registerAndPush(email)
        reinstall()
        launch()
        signIn(email, ACCOUNT_PASSWORD)
        waitForText("შეიყვანეთ აღდგენის გასაღები")
        // A recovery text built from a fresh random key has a valid form but is the wrong key, so
        // it is refused and the state stays NEED_RECOVERY.
        compose.onNodeWithText("გასაღები").performTextInput(E2e.recoveryText(E2e.randomKey()))
        tap("განბლოკვა")
        waitForToast("გასაღები არ ემთხვევა")
        val vm = viewModel()
        assertEquals(KeyState.NEED_RECOVERY, vm.keyState.value)
        // This signs out back to the auth card, and signing in again asks for the key once more.
        tap("სხვა ანგარიშით შესვლა")
        waitForTag("auth_main_card")
        signIn(email, ACCOUNT_PASSWORD)
        waitForText("შეიყვანეთ აღდგენის გასაღები")
        compose.onNodeWithText("გასაღები").performTextInput(recovery)
        tap("განბლოკვა")
        // READY alone is not enough: the patient must also decrypt, which proves the right key was
        // restored.
        waitFor { vm.keyState.value == KeyState.READY && vm.patients.value.any { it.name == "ბებო" } }
        assertNotNull(DeviceSessionStore.master(email))
    }

    /** Admins get no stored caregiver session; a blank e-mail from the server falls back to the typed one. */
    @Test fun sessionRulesAdminNotStoredBlankServerEmailFallsBack() {
        launch()
        val vm = viewModel()
        vm.loginWithEmail("admin@nunu.test", "admin-password")
        waitFor { vm.authState.value == AuthState.AUTHENTICATED }
        // An admin reaches AUTHENTICATED, yet no caregiver token is stored for the device.
        assertNull(DeviceSessionStore.caregiverToken())
        vm.logout()
        // A server answering a blank e-mail (the stand-in never does): the session and master key go under the typed one.
        val blank = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = when (request.path) {
                    "/api/login" -> MockResponse().setBody("""{"token":"t-1","email":" ","fullName":"გიო","role":"CAREGIVER"}""")
                    "/api/e2e/sync" -> MockResponse().setBody("""{"account":null,"patients":[],"events":[]}""")
                    else -> MockResponse().setResponseCode(404)
                }
            }
            start()
        }
        // Saving this URL points later requests at the local server, not the shared one.
        DeviceSessionStore.saveServerUrl(blank.url("/").toString())
        vm.loginWithEmail(" Gio@Nunu.test ", "any-password")
        waitFor { vm.keyState.value == KeyState.SHOW_RECOVERY }   // first sync made the master key
        assertEquals("gio@nunu.test", DeviceSessionStore.caregiverEmail())
        assertNotNull(DeviceSessionStore.master("gio@nunu.test"))
        blank.shutdown()
    }
}
