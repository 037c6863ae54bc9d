/*
 * Renders a scrolling Compose screen that holds no state of its own: every value it shows comes
 * from its parameters, and every tap goes back out through a callback. From top to bottom it shows
 * a header, a sync banner, four action cards drawn by the private EntryActionCard helper, and one
 * card that lists the medications passed in, sorted by remaining days. Refill buttons only report
 * a medication id and a count to the caller. The list does not change here, so a new medications
 * list must be passed in before the new totals appear.
 */
package com.example.ui.caregiver

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Medication
import com.example.data.model.PatientProfile
import com.example.ui.theme.MedTheme

/**
 * Stateless entry point. isSyncing, onSync and onOpenWebPortal have defaults, so a caller that
 * omits them gets an enabled sync button and a web-portal button that do nothing when tapped. The
 * other callbacks must be supplied. onRefillMedication receives the tapped medication's id first
 * and the number of pills to add second.
 */
@Composable
fun DataEntryTabScreen(
    medications: List<Medication>,
    currentPatient: PatientProfile?,
    isSyncing: Boolean = false,
    onSync: () -> Unit = {},
    onOpenAddMedication: () -> Unit,
    onOpenAiPrescriptionScanner: () -> Unit,
    onOpenAddPatient: () -> Unit,
    onOpenWebPortal: () -> Unit = {},
    onRefillMedication: (String, Int) -> Unit
) {
    // All sections are items of one LazyColumn. The outer 18.dp content padding and the 16.dp gap
    // between items keep the same spacing between the header, the banner, the cards and the
    // cabinet. The screen-level test tag lets UI tests find the whole tab.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(MedTheme.c.bg)
            .testTag("data_entry_tab_screen"),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Text(
                text = "РЈРџ Р”РђРўРђ РњРђРЎРўРЈР Р",
                color = MedTheme.c.purple,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.sp
            )
        }

        // Cloud sync server status banner
        item {
            // The sync banner always renders, whatever isSyncing is; only its button changes. The
            // card and the button carry separate test tags, so tests can check that the banner is
            // present apart from the button's state.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("server_sync_banner"),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MedTheme.c.successSofter),
                border = BorderStroke(1.dp, MedTheme.c.successBorder)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Weight 1f makes this inner row take the width left over after the sync
                        // button is measured at its natural size. Long banner text therefore wraps
                        // inside the row and cannot push the button off the edge of the card.
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .background(MedTheme.c.successSoft, CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                // contentDescription is null, so accessibility services skip the
                                // icon and announce only the texts beside it. The same holds for
                                // every icon drawn by EntryActionCard.
                                Icon(Icons.Default.CloudSync, contentDescription = null, modifier = Modifier.size(20.dp), tint = MedTheme.c.successInk)
                            }
                            Spacer(modifier = Modifier.width(10.dp))
                            Column {
                                Text("\u10e1\u10d4\u10e0\u10d5\u10d4\u10e0\u10d7\u10d0\u10dc \u10e1\u10d8\u10dc\u10e5\u10e0\u10dd\u10dc\u10d8\u10d6\u10d0\u10ea\u10d8\u10d0", color = MedTheme.c.successText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Text("\u10d3\u10d0\u10ea\u10e3\u10da\u10d8 \u10d9\u10d0\u10d5\u10e8\u10d8\u10e0\u10d8 \u10d7\u10e5\u10d5\u10d4\u10dc\u10e1 \u10d0\u10dc\u10d2\u10d0\u10e0\u10d8\u10e8\u10d6\u10d4", color = MedTheme.c.successText, fontSize = 12.sp)
                            }
                        }
                        // enabled is the inverse of isSyncing. While a sync is reported as
                        // running, the button ignores taps, so onSync cannot be fired again until
                        // the caller sets isSyncing back to false.
                        Button(
                            onClick = onSync,
                            modifier = Modifier.testTag("sync_now_btn"),
                            enabled = !isSyncing,
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = MedTheme.c.successInk),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                        ) {
                            // The label is chosen from the same isSyncing flag as enabled, so the
                            // disabled state and its label always switch together on one
                            // recomposition.
                            Text(if (isSyncing) "\u10d8\u10e2\u10d5\u10d8\u10e0\u10d7\u10d4\u10d1\u10d0..." else "\ud83d\udd04 Sync Now", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        "\u10d7\u10e5\u10d5\u10d4\u10dc\u10d8 \u10ea\u10d5\u10da\u10d8\u10da\u10d4\u10d1\u10d4\u10d1\u10d8 \u10d0\u10d5\u10e2\u10dd\u10db\u10d0\u10e2\u10e3\u10e0\u10d0\u10d3 \u10d8\u10dc\u10d0\u10ee\u10d4\u10d1\u10d0 \u10e1\u10d4\u10e0\u10d5\u10d4\u10e0\u10d6\u10d4. \u10e6\u10d8\u10da\u10d0\u10d9\u10d8\u10d7 \u10e8\u10d4\u10d2\u10d8\u10eb\u10da\u10d8\u10d0\u10d7 \u10e3\u10d0\u10ee\u10da\u10d4\u10e1\u10d8 \u10db\u10dd\u10dc\u10d0\u10ea\u10d4\u10db\u10d4\u10d1\u10d8 \u10ee\u10d4\u10da\u10d0\u10ee\u10da\u10d0 \u10e9\u10d0\u10db\u10dd\u10e2\u10d5\u10d8\u10e0\u10d7\u10dd\u10d7.",
                        color = MedTheme.c.successText,
                        fontSize = 12.sp,
                        lineHeight = 15.sp
                    )
                }
            }
        }

        item {
            Text(
                text = "ADD MEDICATION & PATIENT",
                color = MedTheme.c.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
        }

        // Manual medication input
        item {
            // Each action card differs only in its texts, colors, callback and test tag. The
            // layout lives in EntryActionCard, so a change there changes all four cards at once.
            EntryActionCard(
                title = "+ \u10ec\u10d0\u10db\u10da\u10d8\u10e1 \u10ee\u10d4\u10da\u10d8\u10d7 \u10e8\u10d4\u10e7\u10d5\u10d0\u10dc\u10d0",
                subtitle = "\u10e1\u10d0\u10ee\u10d4\u10da\u10d8, \u10d3\u10dd\u10d6\u10d0, \u10d9\u10dd\u10da\u10dd\u10e4\u10d8\u10e1 \u10d1\u10d0\u10e0\u10d9\u10dd\u10d3\u10d8, \u10e1\u10d0\u10d0\u10d7\u10d4\u10d1\u10d8 \u10d3\u10d0 \u10e1\u10d0\u10ec\u10e7\u10d8\u10e1\u10d8 \u10db\u10d0\u10e0\u10d0\u10d2\u10d8",
                icon = Icons.Default.Medication,
                iconBg = MedTheme.c.primarySoft,
                iconTint = MedTheme.c.primary,
                buttonLabel = "\u10ec\u10d0\u10db\u10da\u10d8\u10e1 \u10d3\u10d0\u10db\u10d0\u10e2\u10d4\u10d1\u10d0",
                onClick = onOpenAddMedication,
                testTag = "entry_card_manual_med"
            )
        }

        // AI prescription scanner
        item {
            // The icon tint given here also becomes the color of the card's button, because
            // EntryActionCard reuses iconTint for the button container.
            EntryActionCard(
                title = "\ud83d\udcf8 \u10e0\u10d4\u10ea\u10d4\u10de\u10e2\u10d8\u10e1 \u10e1\u10d9\u10d0\u10dc\u10d4\u10e0\u10d8 (\u10dc\u10d0\u10d1\u10d4\u10ed\u10d3\u10d8 \u10e5\u10d0\u10e6\u10d0\u10da\u10d3\u10d8\u10d3\u10d0\u10dc)",
                subtitle = "\u10e4\u10dd\u10e2\u10dd\u10e1 \u10d2\u10d0\u10d3\u10d0\u10e6\u10d4\u10d1\u10d0 \u10dc\u10d0\u10d1\u10d4\u10ed\u10d3 \u10e0\u10d4\u10ea\u10d4\u10de\u10e2\u10d6\u10d4 \u10d3\u10d0 \u10ec\u10d0\u10db\u10da\u10d4\u10d1\u10d8\u10e1 \u10d2\u10e0\u10d0\u10e4\u10d8\u10d9\u10d8\u10e1 \u10d0\u10d5\u10e2\u10dd\u10db\u10d0\u10e2\u10e3\u10e0\u10d8 \u10d0\u10db\u10dd\u10d9\u10d8\u10d7\u10ee\u10d5\u10d0",
                icon = Icons.Default.AutoAwesome,
                iconBg = MedTheme.c.successSoft,
                iconTint = MedTheme.c.success,
                buttonLabel = "\u10e0\u10d4\u10ea\u10d4\u10de\u10e2\u10d8\u10e1 \u10e1\u10d9\u10d0\u10dc\u10d4\u10e0\u10d8\u10e1 \u10d2\u10d0\u10ee\u10e1\u10dc\u10d0",
                onClick = onOpenAiPrescriptionScanner,
                testTag = "entry_card_ai_prescription"
            )
        }

        // Add patient
        item {
            // Tapping only calls onOpenAddPatient. Any dialog or screen that follows is up to the
            // caller.
            EntryActionCard(
                title = "+ \u10d0\u10ee\u10d0\u10da\u10d8 \u10de\u10d0\u10ea\u10d8\u10d4\u10dc\u10e2\u10d8\u10e1 / \u10db\u10e8\u10dd\u10d1\u10da\u10d8\u10e1 \u10d3\u10d0\u10db\u10d0\u10e2\u10d4\u10d1\u10d0",
                subtitle = "\u10d3\u10d4\u10d3\u10d0, \u10db\u10d0\u10db\u10d0, \u10d1\u10d4\u10d1\u10d8\u10d0 - \u10d0\u10ee\u10d0\u10da\u10d8 \u10de\u10e0\u10dd\u10e4\u10d8\u10da\u10d8\u10e1 \u10e8\u10d4\u10e5\u10db\u10dc\u10d0 6-\u10dc\u10d8\u10e8\u10dc\u10d0 \u10d9\u10dd\u10d3\u10d8\u10d7",
                icon = Icons.Default.PersonAdd,
                iconBg = MedTheme.c.warningSoft,
                iconTint = MedTheme.c.warning,
                buttonLabel = "\u10de\u10d0\u10ea\u10d8\u10d4\u10dc\u10e2\u10d8\u10e1 \u10d3\u10d0\u10db\u10d0\u10e2\u10d4\u10d1\u10d0",
                onClick = onOpenAddPatient,
                testTag = "entry_card_add_patient"
            )
        }

        // Web portal
        item {
            // onOpenWebPortal defaults to an empty lambda, so this card's button does nothing
            // unless the caller passes a handler.
            EntryActionCard(
                title = "\ud83c\udf10 \u10dc\u10e3\u10dc\u10e3\u10e1 \u10d5\u10d4\u10d1-\u10de\u10dd\u10e0\u10e2\u10d0\u10da\u10d8",
                subtitle = "\u10db\u10dd\u10dc\u10d0\u10ea\u10d4\u10db\u10d7\u10d0 \u10e8\u10d4\u10e2\u10d0\u10dc\u10d0 \u10d3\u10d0 \u10e0\u10d4\u10d2\u10d8\u10e1\u10e2\u10e0\u10d0\u10ea\u10d8\u10d0 \u10d9\u10dd\u10db\u10de\u10d8\u10e3\u10e2\u10d4\u10e0\u10d8\u10e1 \u10d1\u10e0\u10d0\u10e3\u10d6\u10d4\u10e0\u10d8\u10d3\u10d0\u10dc (PC / Mac / Chrome)",
                icon = Icons.Default.Language,
                iconBg = MedTheme.c.primarySofter,
                iconTint = MedTheme.c.info,
                buttonLabel = "\u10d5\u10d4\u10d1-\u10de\u10dd\u10e0\u10e2\u10d0\u10da\u10d8\u10e1 \u10d2\u10d0\u10ee\u10e1\u10dc\u10d0",
                onClick = onOpenWebPortal,
                testTag = "entry_card_web_portal"
            )
        }

        // List of existing medications
        item {
            Text(
                text = "EXISTING CABINET",
                color = MedTheme.c.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
        }

        item {
            // The whole cabinet list sits inside this single LazyColumn item, so all of its rows
            // are composed together rather than one at a time as they scroll into view. With an
            // empty medications list, the card still appears but shows only its padding and no
            // rows.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = MedTheme.c.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                border = BorderStroke(1.dp, MedTheme.c.outline)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // sortedBy builds a new list on each recomposition and leaves the caller's
                    // list as it is. Medications with the fewest remaining days come first: values
                    // 12, 3 and 40 are shown in the order 3, 12, 40. The sort is stable, so
                    // medications with equal values keep the order they had in the input.
                    medications.sortedBy { it.getRemainingDays() }.forEach { med ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Weight 1f gives the name and stock text the width left after the two
                            // refill buttons are measured. A long medication name wraps instead of
                            // squeezing the buttons.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(med.name, color = MedTheme.c.textStrong, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                // getRemainingDays is called again here for the displayed
                                // estimate, apart from the sort key. The text color switches to
                                // the danger color only when isRefillNeeded returns true for that
                                // medication; otherwise the muted color is used.
                                Text(
                                    "\u10db\u10d0\u10e0\u10d0\u10d2\u10d8: ${med.totalPills} \u10d0\u10d1\u10d8 (~${med.getRemainingDays()} \u10d3\u10e6\u10d4)",
                                    color = if (med.isRefillNeeded()) MedTheme.c.dangerInk else MedTheme.c.textMuted,
                                    fontSize = 12.sp
                                )
                            }
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // The 30 is fixed in the lambda and is not read from the
                                // medication. The test tag includes med.id, so each row's buttons
                                // can be found separately only if every medication id in the list
                                // is distinct.
                                Button(
                                    onClick = { onRefillMedication(med.id, 30) },
                                    modifier = Modifier.testTag("entry_refill_30_${med.id}"),
                                    shape = RoundedCornerShape(8.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = MedTheme.c.primary),
                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                                ) {
                                    Text("+30 pills", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                }
                                // This button works the same way as the +30 button but passes 60.
                                // Its tag also embeds med.id, so tests tell the two buttons apart
                                // by the number in the tag.
                                Button(
                                    onClick = { onRefillMedication(med.id, 60) },
                                    modifier = Modifier.testTag("entry_refill_60_${med.id}"),
                                    shape = RoundedCornerShape(8.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = MedTheme.c.teal),
                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                                ) {
                                    Text("+60 pills", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one action card: a round icon badge on the left, and a title, subtitle and button stacked
 * on the right. Only the button responds to taps, because the card itself has no click handler.
 * testTag is applied to the whole card, not to the button, so tests must look for the button
 * inside the tagged card.
 */
@Composable
private fun EntryActionCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    iconBg: Color,
    iconTint: Color,
    buttonLabel: String,
    onClick: () -> Unit,
    testTag: String
) {
    // The shape, surface color, elevation and outline match the cabinet card in
    // DataEntryTabScreen, so both kinds of card look the same in the list.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MedTheme.c.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        border = BorderStroke(1.dp, MedTheme.c.outline)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .background(iconBg, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // iconBg fills the 46.dp circle behind a 24.dp icon. iconTint colors the icon and
                // is reused as the button color below, so the badge and the button always share
                // one accent color.
                Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = iconTint)
            }
            Spacer(modifier = Modifier.width(14.dp))
            // Weight 1f makes this column fill the width left after the 46.dp badge and the 14.dp
            // spacer, so long titles and subtitles wrap within the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = MedTheme.c.textStrong, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = MedTheme.c.textMuted, fontSize = 12.sp, lineHeight = 15.sp, modifier = Modifier.padding(top = 2.dp))
                Spacer(modifier = Modifier.height(10.dp))
                // The button takes iconTint as its container color and passes onClick through
                // unchanged. Whatever the caller supplies, including an empty lambda, runs on each
                // tap.
                Button(
                    onClick = onClick,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = iconTint),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Text(buttonLabel, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
