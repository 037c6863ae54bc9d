/*
 * Draws the caregiver's top bar as a Surface holding a single Row. A weighted column with the
 * greeting and section label comes first, followed by fixed-size sync, theme and log-out buttons.
 * Admins get a small crown badge beside the name. The sync button mirrors isSyncing: while the
 * flag is true it is disabled and shows a spinner instead of the icon, so the caller has to clear
 * the flag when syncing ends or the button stays disabled. The theme button manages itself through
 * ThemeToggleButton, and log-out only calls back.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.MedTheme

/**
 * The caregiver's top bar: greeting name and section, then sync, theme and log-out actions.
 * Stateless: the caller owns the sync flag and both actions.
 */
@Composable
fun MedTopBar(
    userName: String,
    sectionLabel: String,
    isAdmin: Boolean,
    onLogout: () -> Unit,
    onSyncClick: () -> Unit,
    isSyncing: Boolean
) {
    // The 2 dp shadow separates the bar from the content scrolling beneath it.
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("med_top_bar"),
        color = MedTheme.c.surface,
        shadowElevation = 2.dp
    ) {
        // statusBarsPadding sits inside the Surface, so the bar's colour reaches under the status
        // bar while the text stays below it. End padding is smaller than start padding because the
        // trailing icon buttons already leave room around their icons.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 18.dp, end = 6.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The name column takes the leftover width, so the actions keep their size at the end.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The name is a fixed prefix plus userName on one ellipsized line. weight(1f,
                    // fill = false) lets a long name shrink to make room for the admin badge,
                    // while a short name does not stretch, so the badge stays right next to it.
                    Text(
                        text = "გამარჯობა, $userName",
                        color = MedTheme.c.textStrong,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false).testTag("topbar_user_name")
                    )
                    // The spacer and the badge are added together, so non-admins get neither the
                    // badge nor the gap.
                    if (isAdmin) {
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = "👑",
                            fontSize = 13.sp,
                            modifier = Modifier
                                .background(MedTheme.c.warningSoft, RoundedCornerShape(6.dp))
                                .padding(horizontal = 4.dp, vertical = 1.dp)
                                .testTag("topbar_admin_badge")
                        )
                    }
                }
                // The section label is also limited to one line, which keeps the bar's height
                // steady whatever text the caller passes.
                Text(
                    text = sectionLabel,
                    color = MedTheme.c.textMuted,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.testTag("topbar_section_label")
                )
            }
            // While a sync runs the button shows progress and cannot be pressed again.
            IconButton(
                onClick = onSyncClick,
                enabled = !isSyncing,
                modifier = Modifier.testTag("topbar_sync")
            ) {
                // The 20 dp spinner with a 2 dp stroke fits inside the icon button's slot, so the
                // bar does not change size while a sync runs.
                if (isSyncing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp).testTag("topbar_sync_progress"),
                        color = MedTheme.c.primary,
                        strokeWidth = 2.dp
                    )
                } else {
                    Icon(Icons.Default.Sync, contentDescription = "სინქრონიზაცია", tint = MedTheme.c.primaryInk)
                }
            }
            // No theme state is passed in: ThemeToggleButton reads and changes ThemeController
            // itself.
            ThemeToggleButton(modifier = Modifier.testTag("topbar_theme_toggle"))
            // Log-out asks for no confirmation here; the tap goes straight to onLogout.
            IconButton(onClick = onLogout, modifier = Modifier.testTag("topbar_logout")) {
                Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "გასვლა", tint = MedTheme.c.dangerInk)
            }
        }
    }
}
