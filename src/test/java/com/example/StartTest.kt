package com.example

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import org.junit.Test

class StartTest : AppTestBase() {
    @Test fun mainActivityShowsSignIn() {
        launch()
        compose.onNodeWithTag("auth_main_card").assertIsDisplayed()
    }

    @Test fun adminSignsInAndLandsOnAdminTabWithServerCounts() {
        launch()
        signIn("admin@nunu.test", "admin-password")
        waitForTag("admin_dashboard_screen")
        waitFor { viewModel().registeredUsers.value.isNotEmpty() }
        compose.onNodeWithTag("admin_dashboard_screen").performScrollToNode(hasTestTag("admin_user_admin@nunu.test"))
        compose.onNodeWithTag("admin_user_admin@nunu.test").assertIsDisplayed()
    }
}
