/*
 * Builds the caregiver's bottom navigation bar from the CaregiverTab enum: each value becomes one
 * NavigationBarItem in declaration order, and ADMIN is filtered out unless isAdmin is true. The
 * bar keeps no state of its own. The highlight comes from comparing each tab with currentTab, and
 * a tap only reports the tab through onTabSelected, so the caller must change currentTab for the
 * selection to move. tabIcon supplies every icon, swapping the dashboard icon on selfMode. The
 * refill badge is drawn only on DATA_ENTRY and only when the count is positive.
 */
package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.example.ui.CaregiverTab
import com.example.ui.theme.MedTheme

/**
 * The caregiver's tab bar: one item per CaregiverTab, ADMIN only for admins. Each tab shows an
 * icon (most labels are blank); the data-entry tab, where stock is refilled, carries a badge with
 * the number of medications that need a refill.
 */
@Composable
fun MedBottomBar(
    currentTab: CaregiverTab,
    onTabSelected: (CaregiverTab) -> Unit,
    refillNeededCount: Int,
    isAdmin: Boolean,
    selfMode: Boolean
) {
    // The test tags here, "tab_<enum name>" and "refill_badge", are what UI tests look up, so
    // renaming an enum value changes its tab's tag.
    NavigationBar(
        modifier = Modifier.testTag("med_bottom_bar"),
        containerColor = MedTheme.c.surface
    ) {
        // The enum's declaration order is the left-to-right order of the tabs. The filter keeps a
        // tab when it is not ADMIN or when the user is an admin. With isAdmin false, the six
        // values handled in tabIcon give five items.
        CaregiverTab.values()
            .filter { it != CaregiverTab.ADMIN || isAdmin }
            .forEach { tab ->
                NavigationBarItem(
                    selected = tab == currentTab,
                    onClick = { onTabSelected(tab) },
                    modifier = Modifier.testTag("tab_${tab.name}"),
                    icon = {
                        if (tab == CaregiverTab.DATA_ENTRY && refillNeededCount > 0) {
                            // The badge appears only for a positive count, so zero or a negative
                            // number shows the plain icon and never a "0". The number is printed
                            // as given and not capped, so 12 shows as "12".
                            BadgedBox(
                                badge = {
                                    Badge(
                                        containerColor = MedTheme.c.danger,
                                        contentColor = MedTheme.c.onAccent
                                    ) { Text("$refillNeededCount", modifier = Modifier.testTag("refill_badge")) }
                                }
                            ) {
                                // contentDescription uses the enum name rather than the label, so
                                // tabs with blank labels still get a description.
                                Icon(tabIcon(tab, selfMode), contentDescription = tab.name)
                            }
                        } else {
                            Icon(tabIcon(tab, selfMode), contentDescription = tab.name)
                        }
                    },
                    // Blank labels stay blank: only tabs with a label show one.
                    label = if (tab.label.isNotBlank()) {
                        { Text(tab.label, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    } else null,
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = MedTheme.c.primaryInk,
                        selectedTextColor = MedTheme.c.primaryInk,
                        indicatorColor = MedTheme.c.primarySoft,
                        unselectedIconColor = MedTheme.c.textMuted,
                        unselectedTextColor = MedTheme.c.textMuted
                    )
                )
            }
    }
}

/** In self-care mode the dashboard is the caregiver's own page, so it shows a person. */
private fun tabIcon(tab: CaregiverTab, selfMode: Boolean): ImageVector = when (tab) {
    // This when is an expression with no else branch, so adding a CaregiverTab value will not
    // compile until it gets an icon here.
    CaregiverTab.DASHBOARD -> if (selfMode) Icons.Default.Person else Icons.Default.Dashboard
    CaregiverTab.DATA_ENTRY -> Icons.Default.EditNote
    CaregiverTab.AI_SCANNER -> Icons.Default.DocumentScanner
    CaregiverTab.CO_CARING -> Icons.Default.Group
    CaregiverTab.SUBSCRIPTION -> Icons.Default.WorkspacePremium
    CaregiverTab.ADMIN -> Icons.Default.AdminPanelSettings
}
