/*
 * Base class for Robolectric UI tests that drive the real MainActivity through a Compose test
 * rule. Before each test it clears process-wide state that would otherwise survive from the
 * previous test: the DeviceSessionStore prefs field, the RetrofitClient auth token and
 * AndroidKeyStoreStandIn. It then starts a new server and grants camera and notification
 * permissions. After each test it closes the activity and shuts the server down. Call launch
 * before viewModel or any helper that reads the screen. The wait helpers poll a condition while
 * advancing the main looper, so coroutine replies and delayed work get to run.
 */
package com.example

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.DeviceSessionStore
import com.example.medconfirm.network.RetrofitClient
import com.example.stubs.AndroidKeyStoreStandIn
import com.example.stubs.BackendStandIn
import com.example.stubs.startStandIns
import com.example.ui.MedConfirmViewModel
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.os.Looper
import java.time.Duration

/** Each test is a fresh install: stand-ins started, MainActivity launched as the user would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * An empty rule starts no activity, so launch decides when MainActivity starts and with which
     * intent, and the rule only finds its composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A new server for every test, shut down in stop.
     */
    lateinit var server: BackendStandIn
    /**
     * Stays null until launch, so stop closes it only if the test launched the activity.
     */
    var scenario: ActivityScenario<MainActivity>? = null
    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun freshInstall() {
        // Robolectric keeps Kotlin objects across tests: forget the last test's store and token.
        DeviceSessionStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(DeviceSessionStore, null)
        RetrofitClient.setAuthToken(null)
        AndroidKeyStoreStandIn.clear()
        server = startStandIns()
        // allowed when they were asked for
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun stop() {
        // The activity is closed first, then the server it talks to is shut down.
        scenario?.close()
        server.shutdown()
    }

    /**
     * Closes any earlier activity first, so a second call in one test acts as a fresh app start
     * that keeps the stored session. Before returning it waits for the first composition.
     */
    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> {
        scenario?.close()
        return (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
            .also { scenario = it; compose.waitForIdle() }
    }

    /** The activity's ViewModel, as the screens use it. */
    fun viewModel(): MedConfirmViewModel {
        // onActivity runs the block on the main thread before it returns, so vm is set by the
        // return; ViewModelProvider on the activity gives the activity-scoped instance.
        var vm: MedConfirmViewModel? = null
        // Throws if launch has not run yet.
        scenario!!.onActivity { vm = ViewModelProvider(it)[MedConfirmViewModel::class.java] }
        return vm!!
    }

    /** Also runs the main looper and its clock: network replies resume on Main, the push debounce is 1.5 s. */
    fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }

    /**
     * Waits until at least one node has the tag. The returned single-node finder fails if several
     * nodes share that tag.
     */
    fun waitForTag(tag: String): SemanticsNodeInteraction {
        waitFor { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithTag(tag)
    }

    /**
     * With substring true by default, a partial text is enough to match.
     */
    fun waitForText(text: String, substring: Boolean = true) =
        waitFor { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Only the latest toast is checked: if another toast replaces the wanted one before a poll,
     * the wait runs to its timeout.
     */
    fun waitForToast(part: String) = waitFor { ShadowToast.shownToastCount() > 0 && ShadowToast.getTextOfLatestToast().contains(part) }

    /** Signs in through the sign-in screen. */
    fun signIn(email: String, password: String) {
        // Waits for the email field because the sign-in screen may not be composed yet after
        // launch; the password and submit nodes are on the same screen.
        waitForTag("auth_email").performTextInput(email)
        compose.onNodeWithTag("auth_password").performTextInput(password)
        compose.onNodeWithTag("auth_submit").performClick()
    }
}
