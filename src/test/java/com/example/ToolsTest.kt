/*
 * Exercises the caregiver tools. A prescription photo is returned by the picker and its recognized
 * drugs prefill a medication. RxParser rules are checked directly, along with adding and removing
 * co-caregivers, a subscription price taken from the server, the update prompt, and the theme
 * choice across a restart. The prices in MultiObjectPricing are global and one test changes them
 * from the server, so they are reset after each test.
 */
package com.example

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.example.data.model.MultiObjectPricing
import com.example.data.model.SubscriptionFeatures
import com.example.data.model.SubscriptionTier
import com.example.ocr.RxCandidate
import com.example.ocr.RxParser
import com.example.ui.theme.ThemeController
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ToolsTest : AppTestBase() {
    @After fun restoreDefaultPrices() = MultiObjectPricing.updatePricing(4.99, 3.99, 2.99, 2.99)

    /**
     * Retries until no node carries the tag, so removals that finish later still pass.
     */
    private fun gone(tag: String) = waitFor { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty() }

    /** A photo the picker returns: [lines] printed black on white (none = a blank picture). */
    private fun pickPhoto(vararg lines: String) {
        // Each line adds 70 px of height, and baselines sit at 90 + 70·i. For example, two lines
        // give a 220 px image with baselines at 90 and 160.
        val image = BufferedImage(900, 80 + 70 * lines.size, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE; fillRect(0, 0, image.width, image.height)
            color = Color.BLACK; font = Font(Font.SANS_SERIF, Font.PLAIN, 40)
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            lines.forEachIndexed { i, line -> drawString(line, 40, 90 + 70 * i) }
            dispose()
        }
        val photo = File.createTempFile("photo", ".png", context.cacheDir).apply { ImageIO.write(image, "png", this) }
        waitForTag("take_rx_photo_button").performClick()
        // The photo button must start a GET_CONTENT picker, which is answered with the file's URI.
        scenario!!.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
    }

    @Test fun prescriptionPhotoListsTheRecognizedDrugsAndOneOpensAddMedicationPrefilled_blankPhotoFails() {
        signedInCaregiver()
        compose.onNodeWithTag("tab_AI_SCANNER").performClick()
        pickPhoto()
        // A blank photo yields the not-found message before the two-drug photo is tried.
        waitForText("ვერ ვიპოვე")
        pickPhoto("Rp.: Losartan 50 mg 1x1", "Metformin 850 mg 2 times a day")
        waitForTag("rx_candidate_Losartan")
        compose.onNodeWithText("ნაპოვნია 2", substring = true).assertExists()
        compose.onNodeWithTag("use_rx_candidate_Metformin").performClick()
        waitForTag("add_medication_dialog")
        compose.onNodeWithTag("med_name_input").assertTextContains("Metformin")
        compose.onNodeWithTag("med_dosage_input").performScrollTo().assertTextContains("850 mg")
        // "2 times a day" is expected to preselect the 19:00 time slot.
        compose.onNodeWithTag("med_time_19:00").performScrollTo().assertIsSelected()
    }

    @Test fun rxParserStripsPrefixesTakesTheNameFromThePreviousLineCountsPerDayAndKeepsEight() {
        // a line's own count wins over the next line's; a dose alone on its line takes the name above it
        val rx = RxParser.parse(
            """
            Rp.: Tab. Aspirin 100 mg bid
            1) Enalapril 10 mg 3 times a day
            Metformin
            500 mg
            1/2 x 3
            Lipitor 20 mg once daily
            Lipitor 20 mg
            Vitamin D 1000 iu
            """.trimIndent()
        )
        // Traced: "Rp.:", "Tab." and "1)" are removed; "bid" counts 2; "1/2 x 3" counts 3 for
        // Metformin; the repeated Lipitor line is dropped; Vitamin D has no count and gives null.
        assertEquals(listOf(RxCandidate("Aspirin", "100 mg", 2), RxCandidate("Enalapril", "10 mg", 3),
            RxCandidate("Metformin", "500 mg", 3), RxCandidate("Lipitor", "20 mg", 1), RxCandidate("Vitamin D", "1000 iu", null)), rx)
        // Ten drug lines still yield only eight candidates.
        assertEquals(8, RxParser.parse(('A'..'J').joinToString("\n") { "Drug$it 10 mg" }).size)
    }

    @Test fun coCaringAddsAndRemovesAContactAndRefusesAnEmptyName() {
        val vm = signedInCaregiver()
        compose.onNodeWithTag("tab_CO_CARING").performClick()
        waitForTag("add_co_caregiver_button").performClick()
        // With no name entered the input stays open and nothing is added.
        waitForTag("confirm_add_caregiver_button").performClick()   // no name yet
        compose.onNodeWithTag("add_caregiver_name_input").assertExists()
        assertTrue(vm.caregivers.value.isEmpty())
        compose.onNodeWithTag("add_caregiver_name_input").performTextInput("ანა")
        compose.onNodeWithTag("add_caregiver_relation_input").performTextInput("ქალიშვილი")
        compose.onNodeWithTag("confirm_add_caregiver_button").performClick()
        waitForToast("მზრუნველი 'ანა' დამატებულია")
        val added = vm.caregivers.value.single()
        // The phone number defaults to "+995 5" when none is typed.
        assertEquals(listOf("ანა", "ქალიშვილი", "+995 5"), listOf(added.name, added.relationship, added.phoneNumber))
        waitForTag("caregiver_item_${added.id}")
        compose.onNodeWithTag("remove_caregiver_${added.id}").performClick()
        gone("caregiver_item_${added.id}")
        assertTrue(vm.caregivers.value.isEmpty())
    }

    @Test fun subscriptionShowsFeaturesTierAndTheServersPriceAndChoosingATierChangesTheBadge() {
        // The price is set before sign-in, because signing in refreshes the global prices that the
        // screen shows.
        server.basePatientPrice = 5.49
        signedInCaregiver()
        waitFor { MultiObjectPricing.basePrice == 5.49 }   // the sign-in refreshed the prices
        compose.onNodeWithTag("tab_SUBSCRIPTION").performClick()
        waitForText("ჯამური ღირებულება: 5.49 ₾ / თვეში")
        compose.onNodeWithText("აქტიური გეგმა").assertExists()
        compose.onNodeWithTag("subscription_screen").performScrollToNode(hasText(SubscriptionFeatures.allFeatures.last().name))
        compose.onNodeWithTag("subscription_screen").performScrollToNode(hasTestTag("toggle_subscription_button"))
        // The toggle leaves the active plan. The button then offers activation at the server
        // price, and the dashboard badge shows the FREE tier title.
        compose.onNodeWithTag("toggle_subscription_button").performClick()
        waitForText("პაკეტის გააქტიურება (5.49 ₾/თვე)")
        assertTrue(compose.onAllNodes(hasText("აქტიური გეგმა")).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithTag("tab_DASHBOARD").performClick()
        waitForTag("dashboard_tier_badge")
        compose.onNode(hasText(SubscriptionTier.FREE.title) and hasParent(hasTestTag("dashboard_tier_badge"))).assertExists()
    }

    @Test fun updatePromptShowsTheNewerVersionDownloadOpensTheBrowserLaterHidesIt() {
        val url = "${server.baseUrl}nunu-2.0.apk"
        // Version 2 is served with a download URL and release notes for the prompt.
        server.setAppVersion(2, "2.0", url, "ახალი სიგნალები")
        launch()
        waitForText("ხელმისაწვდომია ახალი ვერსია 2.0")
        compose.onNodeWithText("ახალი სიგნალები", substring = true).assertExists()
        compose.onNodeWithText("Download").performClick()
        // Download must open the URL in a VIEW intent and hide the prompt. The prompt returns on
        // the next launch.
        val browser = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(url, browser.dataString)
        assertTrue(compose.onAllNodes(hasText("Download")).fetchSemanticsNodes().isEmpty())
        launch()   // the next start offers it again
        waitForText("ხელმისაწვდომია ახალი ვერსია 2.0")
        // Later hides the prompt without starting any activity.
        compose.onNodeWithText("Later").performClick()
        assertTrue(compose.onAllNodes(hasText("ხელმისაწვდომია", substring = true)).fetchSemanticsNodes().isEmpty())
        assertNull(shadowOf(context as Application).nextStartedActivity)
    }

    @Test fun themeToggleSwitchesAndIsKeptAfterARestart() {
        launch()
        compose.onNodeWithContentDescription("მუქი თემა").performClick()
        compose.onNodeWithContentDescription("ნათელი თემა").assertExists()
        assertTrue(ThemeController.isDark)
        // After a relaunch the button still offers the light theme, so the dark choice was kept.
        launch()
        compose.onNodeWithContentDescription("ნათელი თემა").assertExists()
        assertTrue(ThemeController.isDark)
    }
}
