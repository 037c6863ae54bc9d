/*
 * Checks the first launch and admin sign-in. A denied notification permission is requested on
 * launch and is not asked again once granted, and the admin lands on the admin dashboard, whose
 * user list includes the admin's own entry.
 */
package com.example

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTestBase() {
    @Test fun mainActivityShowsSignInAndAsksToNotify() {
        shadowOf(context as Application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch().onActivity {
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission?.requestedPermissions?.toList())
        }
        compose.onNodeWithTag("auth_main_card").assertIsDisplayed()
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch().onActivity { assertNull(shadowOf(it).lastRequestedPermission) } // granted: not asked again
    }

    @Test fun adminSignsInAndLandsOnAdminTabWithServerCounts() {
        launch()
        signIn("admin@nunu.test", "admin-password")
        waitForTag("admin_dashboard_screen")
        // The user list is filled after the screen appears, so the scroll waits until it has
        // entries.
        waitFor { viewModel().registeredUsers.value.isNotEmpty() }
        // The admin's row may be below the fold and must be scrolled into view before the display
        // check.
        compose.onNodeWithTag("admin_dashboard_screen").performScrollToNode(hasTestTag("admin_user_admin@nunu.test"))
        compose.onNodeWithTag("admin_user_admin@nunu.test").assertIsDisplayed()
    }
}
