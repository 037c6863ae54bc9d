/*
 * Draws the caregiver dashboard as one LazyColumn of keyed sections, built only from the
 * parameters of CaregiverDashboardScreen. Data flows one way: the account, the patients,
 * medications, dose events and alerts come in, and every tap leaves through a callback such as
 * onRefill or onSelectPatient, so nothing here changes state itself. The alert, medication and
 * dose rows get their keys from CaregiverItemKeyLambda objects built over the same lists the rows
 * index into. Fixed labels and badges come from the shared pieces content. Sections are emitted in
 * a fixed order, and the sign-in prompt, the alerts and the web portal line appear only when their
 * data is present.
 */
package com.example.ui.caregiver

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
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
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.DoseEvent
import com.example.data.model.DoseStatus
import com.example.data.model.EscalationAlert
import com.example.data.model.Medication
import com.example.data.model.PatientProfile
import com.example.data.model.SubscriptionTier
import com.example.data.model.UserAccount
import com.example.ui.theme.MedTheme

/**
 * Holds prebuilt content lambdas for the fixed labels and badges, each passed below as a content
 * parameter. For example, pieces.refillLabel fills the +30 button and pieces.alertsHeader is the
 * alerts heading.
 */
private val pieces = CaregiverDashboardPieces.Content

/**
 * The caregiver's home tab: the patient (a selector when there are several), the pairing QR,
 * the medications with their stock and the "+30" / "test" actions, today's doses, the escalation
 * alerts and the web portal status. Stateless: every action goes out through a callback.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CaregiverDashboardScreen(
    account: UserAccount,
    patients: List<PatientProfile>,
    currentPatient: PatientProfile?,
    medications: List<Medication>,
    doseEvents: List<DoseEvent>,
    escalationAlerts: List<EscalationAlert>,
    subscriptionTier: SubscriptionTier,
    webPortalHasData: Boolean?,
    webPortalStatusMessage: String?,
    onSelectPatient: (String) -> Unit,
    onAddPatient: () -> Unit,
    onAddMedication: () -> Unit,
    onOpenPairing: () -> Unit,
    onOpenAuthSheet: () -> Unit,
    onRefill: (String, Int) -> Unit,
    onTestAlarm: (String) -> Unit,
    onOpenScanner: () -> Unit,
    onOpenSubscription: () -> Unit,
    onOpenAdmin: () -> Unit
) {
    // Item keys: each list gets its own prefix, so an alert, a medication and a dose can never
    // share a key in the one LazyColumn.
    val alertKey = CaregiverItemKeyLambda({ "alert_" + (it as EscalationAlert).id }, escalationAlerts)
    // Built over medications, the same list the medication rows read by index, so index i yields
    // the key of medications[i]. The prefix also keeps it apart from fixed keys such as
    // meds_header.
    val medKey = CaregiverItemKeyLambda({ "med_" + (it as Medication).id }, medications)
    // Every event passed in is shown, because this line only orders the events. It compares
    // scheduledTime as text, so "08:30" sorts before "13:00". No date filter is applied here.
    val todayDoses = doseEvents.sortedBy { it.scheduledTime }
    // Must be built over todayDoses, not doseEvents, because the dose rows index into the sorted
    // list; a key taken from the unsorted list would attach to the wrong row.
    val doseKey = CaregiverItemKeyLambda({ "dose_" + (it as DoseEvent).id }, todayDoses)

    // Sections run top to bottom in the order of the item calls below. Fixed sections use string
    // keys, so LazyColumn keeps each row's identity when a conditional section appears or a list
    // changes length.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(MedTheme.c.bg)
            .testTag("caregiver_dashboard_screen"),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Patient header: name, relation, tier, admin badge and the pairing QR button.
        item(key = "patient_header") {
            // Everything inside this card is drawn in white or translucent white on the primary
            // fill.
            Card(
                modifier = Modifier.fillMaxWidth().testTag("dashboard_patient_card"),
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(containerColor = MedTheme.c.primary),
                elevation = CardDefaults.cardElevation(defaultElevation = 3.dp)
            ) {
                Column(modifier = Modifier.padding(18.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A 44.dp circle of 18% white sits behind a 26.dp person icon. The icon
                        // has no content description, so the name text below is what identifies
                        // the patient.
                        Box(
                            modifier = Modifier
                                .size(44.dp)
                                .background(Color.White.copy(alpha = 0.18f), CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(26.dp), tint = Color.White)
                        }
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) gives the name column the space left after the avatar and,
                        // for admins, the badge, so a long name cannot push the badge off the row.
                        Column(modifier = Modifier.weight(1f)) {
                            // With no current patient a fixed placeholder replaces the name, and
                            // the subtitle below is skipped entirely.
                            Text(
                                text = currentPatient?.name ?: "პაციენტი ჯერ არ არის დამატებული",
                                color = Color.White,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.testTag("dashboard_patient_name")
                            )
                            if (currentPatient != null) {
                                // listOfNotNull drops a blank relation and an age of zero or less,
                                // and joins the rest with " · ". For example, a blank relation
                                // with age 72 shows only the age part, a relation with age 0 shows
                                // only the relation, and both missing gives an empty line.
                                Text(
                                    text = listOfNotNull(
                                        currentPatient.relation.ifBlank { null },
                                        if (currentPatient.age > 0) "${currentPatient.age} წლის" else null
                                    ).joinToString(" · "),
                                    color = Color.White.copy(alpha = 0.85f),
                                    fontSize = 13.sp
                                )
                            }
                        }
                        // The admin badge appears only for admin accounts, and the same isAdmin
                        // flag gates the admin button in the footer.
                        if (account.isAdmin) {
                            Surface(
                                shape = RoundedCornerShape(8.dp),
                                color = MedTheme.c.warningSoft,
                                modifier = Modifier.testTag("dashboard_admin_badge"),
                                content = pieces.adminBadge
                            )
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The pairing QR is only offered once there is a patient to pair.
                        if (currentPatient != null) {
                            Surface(
                                onClick = onOpenPairing,
                                modifier = Modifier.testTag("open_pairing_qr"),
                                shape = RoundedCornerShape(12.dp),
                                color = MedTheme.c.surface,
                                content = pieces.pairingQrChip
                            )
                        } else {
                            // With SpaceBetween a lone child is placed at the start. This 1.dp
                            // spacer fills the first slot, so the tier badge stays at the right
                            // end when there is no patient.
                            Spacer(Modifier.width(1.dp))
                        }
                        // The tier badge shows subscriptionTier.title on an 18% white pill whether
                        // or not a patient exists.
                        Row(
                            modifier = Modifier
                                .background(Color.White.copy(alpha = 0.18f), RoundedCornerShape(10.dp))
                                .padding(horizontal = 10.dp, vertical = 6.dp)
                                .testTag("dashboard_tier_badge"),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.WorkspacePremium, contentDescription = null, modifier = Modifier.size(16.dp), tint = MedTheme.c.amber)
                            Spacer(Modifier.width(4.dp))
                            Text(subscriptionTier.title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }

        // Without an account (no id) nothing is synced; offer sign-in.
        if (account.id.isBlank()) {
            item(key = "auth_prompt") {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MedTheme.c.warningSofter),
                    border = BorderStroke(1.dp, MedTheme.c.warningBorder)
                ) {
                    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "შედით ანგარიშზე, რომ მონაცემები სერვერზე შეინახოს",
                            color = MedTheme.c.warningText,
                            fontSize = 13.sp,
                            modifier = Modifier.weight(1f)
                        )
                        // Sign-in goes out only through onOpenAuthSheet; this screen never changes
                        // the account itself.
                        TextButton(onClick = onOpenAuthSheet, modifier = Modifier.testTag("dashboard_open_auth")) {
                            Text("შესვლა", color = MedTheme.c.warningInk, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }

        // Patient selector: chips when there is more than one, plus the add-patient button.
        item(key = "patient_selector") {
            Column {
                // Chips appear only with two or more patients. With one patient or none there is
                // nothing to choose, but the action buttons below still show.
                if (patients.size > 1) {
                    Text("აირჩიეთ პაციენტი", color = MedTheme.c.textMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    FlowRow(
                        modifier = Modifier.fillMaxWidth().testTag("patient_selector"),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        patients.forEach { p ->
                            val selected = p.id == currentPatient?.id
                            // A chip is selected when its id equals the current patient's id, so
                            // when currentPatient is null none is selected. A tap always passes
                            // the patient id, even on the chip that is already selected.
                            FilterChip(
                                selected = selected,
                                onClick = { onSelectPatient(p.id) },
                                label = { Text(p.name, fontSize = 13.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium) },
                                modifier = Modifier.testTag("select_patient_${p.id}"),
                                colors = FilterChipDefaults.filterChipColors(
                                    containerColor = MedTheme.c.surfaceAlt,
                                    labelColor = MedTheme.c.textStrong,
                                    selectedContainerColor = MedTheme.c.primary,
                                    selectedLabelColor = MedTheme.c.onAccent
                                )
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
                // weight(1f) on both buttons splits the row evenly between adding a medication and
                // opening the scanner.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Button(
                        onClick = onAddMedication,
                        modifier = Modifier.weight(1f).testTag("dashboard_add_medication"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = MedTheme.c.primary, contentColor = MedTheme.c.onAccent),
                        content = pieces.addMedicationLabel
                    )
                    OutlinedButton(
                        onClick = onOpenScanner,
                        modifier = Modifier.weight(1f).testTag("dashboard_open_scanner"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = MedTheme.c.primaryInk),
                        content = pieces.openScannerLabel
                    )
                }
                Spacer(Modifier.height(4.dp))
                // Adding a patient is always offered, even when no patient exists yet.
                TextButton(onClick = onAddPatient, modifier = Modifier.testTag("dashboard_add_patient")) {
                    Icon(Icons.Default.PersonAdd, contentDescription = null, modifier = Modifier.size(16.dp), tint = MedTheme.c.primaryInk)
                    Spacer(Modifier.width(4.dp))
                    Text("პაციენტის დამატება", color = MedTheme.c.primaryInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }

        // Escalation alerts, newest first as the repository keeps them.
        if (escalationAlerts.isNotEmpty()) {
            // The header and the rows are emitted only when at least one alert exists, so an empty
            // list leaves no heading behind.
            item(key = "alerts_header", content = pieces.alertsHeader)
            // Keys come from alertKey. When it returns null for an index, the bare Int index is
            // used, so every row still gets a key.
            items(
                count = escalationAlerts.size,
                key = { index -> alertKey(index) ?: index },
                contentType = CaregiverItemContentTypeLambda(CaregiverNullContentType, escalationAlerts)
            ) { index ->
                val alert = escalationAlerts[index]
                // Each alert sits on a danger-tinted, bordered card tagged with its id.
                // CaregiverAlertContent draws the body.
                Card(
                    modifier = Modifier.fillMaxWidth().testTag("alert_${alert.id}"),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MedTheme.c.dangerSofter),
                    border = BorderStroke(1.dp, MedTheme.c.dangerBorder)
                ) {
                    CaregiverAlertContent(alert)
                }
            }
        }

        // Medications with their stock and the "+30" / "test" actions.
        item(key = "meds_header") {
            // The count is medications.size, so the heading reads 0 while the empty-state line
            // below is shown.
            Text(
                text = "წამლები (${medications.size})",
                color = MedTheme.c.textStrong,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // With no medications the items call below emits zero rows, so this empty state and the
        // medication cards never show together.
        if (medications.isEmpty()) {
            item(key = "meds_empty") {
                Text(
                    "წამლები ჯერ არ არის დამატებული",
                    color = MedTheme.c.textMuted,
                    fontSize = 14.sp,
                    modifier = Modifier.testTag("dashboard_no_meds")
                )
            }
        }
        // Emits one card per medication, read by index from medications. The key falls back to the
        // index when medKey returns null.
        items(
            count = medications.size,
            key = { index -> medKey(index) ?: index },
            contentType = CaregiverItemContentTypeLambda(CaregiverNullContentType, medications)
        ) { index ->
            val med = medications[index]
            // remember keeps the click handler across recompositions and rebuilds it only when
            // onRefill or this medication changes. The Int that onRefill takes is supplied inside
            // CaregiverRefillAction, not at this call site.
            val refill = remember(onRefill, med) { CaregiverRefillAction(onRefill, med) }
            // Also keyed on doseEvents, so a change to the dose list rebuilds the test-alarm
            // handler with the new events.
            val testAlarm = remember(doseEvents, onTestAlarm, med) { CaregiverTestAlarmAction(doseEvents, onTestAlarm, med) }
            // lowStock drives three things below: the card border, the stock line's colour and
            // weight, and the suffix appended to that line.
            val lowStock = med.isRefillNeeded()
            Card(
                modifier = Modifier.fillMaxWidth().testTag("dashboard_med_${med.id}"),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = MedTheme.c.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                border = BorderStroke(1.dp, if (lowStock) MedTheme.c.dangerBorder else MedTheme.c.outline)
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    // Shows the name alone when dosage is blank, otherwise the name and dosage
                    // joined by " · ".
                    Text(
                        text = if (med.dosage.isBlank()) med.name else "${med.name} · ${med.dosage}",
                        color = MedTheme.c.textStrong,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Joins all scheduled times with ", " on one line. An empty list leaves just
                    // the clock symbol.
                    Text(
                        text = "⏰ ${med.scheduledTimes.joinToString(", ")}",
                        color = MedTheme.c.textMuted,
                        fontSize = 13.sp
                    )
                    // Shows the pill count and the approximate days from getRemainingDays. The
                    // low-stock suffix is appended only when lowStock is true; otherwise an empty
                    // string is added.
                    Text(
                        text = "მარაგი: ${med.totalPills} აბი (~${med.getRemainingDays()} დღე)" +
                            if (lowStock) " · საჭიროებს შევსებას" else "",
                        color = if (lowStock) MedTheme.c.dangerInk else MedTheme.c.textMuted,
                        fontSize = 13.sp,
                        fontWeight = if (lowStock) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier.testTag("stock_${med.id}")
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The click runs the remembered refill handler, and its label comes from
                        // pieces.refillLabel.
                        Button(
                            onClick = refill,
                            modifier = Modifier.testTag("refill_30_${med.id}"),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = MedTheme.c.primary, contentColor = MedTheme.c.onAccent),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                            content = pieces.refillLabel
                        )
                        // Drawn in warningInk; the click runs the remembered testAlarm handler,
                        // which is rebuilt whenever doseEvents changes.
                        OutlinedButton(
                            onClick = testAlarm,
                            modifier = Modifier.testTag("test_alarm_${med.id}"),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = MedTheme.c.warningInk),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                            content = pieces.testAlarmLabel
                        )
                    }
                }
            }
        }

        // Today's doses with their status.
        item(key = "doses_header") {
            Text(
                text = "დღევანდელი დოზები",
                color = MedTheme.c.textStrong,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Shown only when there are no dose events, in which case the items call below emits
        // nothing.
        if (todayDoses.isEmpty()) {
            item(key = "doses_empty") {
                Text("დღეს დოზები არ არის", color = MedTheme.c.textMuted, fontSize = 14.sp, modifier = Modifier.testTag("dashboard_no_doses"))
            }
        }
        // Rows index into todayDoses, so they follow the sorted order and line up with the keys
        // from doseKey.
        items(
            count = todayDoses.size,
            key = { index -> doseKey(index) ?: index },
            contentType = CaregiverItemContentTypeLambda(CaregiverNullContentType, todayDoses)
        ) { index ->
            val dose = todayDoses[index]
            // The when is used as a value, so it must cover every DoseStatus, and a new status
            // will not compile until it is given colours here. ESCALATED and MISSED share the
            // danger pair.
            val (statusBg, statusFg) = when (dose.status) {
                DoseStatus.CONFIRMED_TAKEN -> MedTheme.c.successSoft to MedTheme.c.successText
                DoseStatus.ALARMING -> MedTheme.c.warningSoft to MedTheme.c.warningText
                DoseStatus.ESCALATED, DoseStatus.MISSED -> MedTheme.c.dangerSoft to MedTheme.c.dangerText
                DoseStatus.PENDING -> MedTheme.c.surfaceAlt to MedTheme.c.textMuted
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MedTheme.c.surface, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp)
                    .testTag("dose_${dose.id}"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The time leads the row exactly as stored in scheduledTime, and the middle column
                // takes the remaining width through weight(1f).
                Text(dose.scheduledTime, color = MedTheme.c.primaryInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(dose.medicationName, color = MedTheme.c.textStrong, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // The dosage line is skipped when blank, leaving only the medication name.
                    if (dose.dosage.isNotBlank()) {
                        Text(dose.dosage, color = MedTheme.c.textMuted, fontSize = 12.sp)
                    }
                }
                // The status label is a pill in the background and foreground colours picked
                // above, tagged with the dose id.
                Text(
                    text = dose.status.georgianLabel,
                    color = statusFg,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(statusBg, RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                        .testTag("dose_status_${dose.id}")
                )
            }
        }

        // Web portal status line; green when the portal has data, amber when it has none.
        if (!webPortalStatusMessage.isNullOrBlank()) {
            // Reached only when the message has text. A null or blank message hides the whole row,
            // whatever webPortalHasData holds.
            item(key = "web_portal_status") {
                Row(
                    modifier = Modifier.fillMaxWidth().testTag("web_portal_status"),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A three-way tint from the nullable flag: true gives successInk, false gives
                    // warningInk, and null falls back to textMuted. The icon and the text share
                    // this tint.
                    val tint = when (webPortalHasData) {
                        true -> MedTheme.c.successInk
                        false -> MedTheme.c.warningInk
                        null -> MedTheme.c.textMuted
                    }
                    Icon(Icons.Default.Language, contentDescription = null, modifier = Modifier.size(16.dp), tint = tint)
                    Spacer(Modifier.width(6.dp))
                    // The isNullOrBlank check above smart-casts the message to a non-null String
                    // here, so no null handling is needed.
                    Text(webPortalStatusMessage, color = tint, fontSize = 12.sp)
                }
            }
        }

        // Links to the subscription and, for admins, the admin panel.
        item(key = "footer_links") {
            // The subscription button is always present. The admin button follows only for admin
            // accounts, using the same isAdmin flag as the header badge.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = onOpenSubscription,
                    modifier = Modifier.testTag("dashboard_open_subscription"),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Icon(Icons.Default.WorkspacePremium, contentDescription = null, modifier = Modifier.size(16.dp), tint = MedTheme.c.primaryInk)
                    Spacer(Modifier.width(4.dp))
                    Text("გამოწერა", color = MedTheme.c.primaryInk, fontSize = 14.sp)
                }
                if (account.isAdmin) {
                    OutlinedButton(
                        onClick = onOpenAdmin,
                        modifier = Modifier.testTag("dashboard_open_admin"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = MedTheme.c.warningInk),
                        content = pieces.openAdminLabel
                    )
                }
            }
        }
    }
}
