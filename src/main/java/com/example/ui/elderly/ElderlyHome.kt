/*
 * Renders the patient's home screen as a lazy list of today's doses, or a pairing prompt when a
 * phone has no patient. ElderlyHomeScreen picks between the two. The list then shows a greeting,
 * the offline banner and the header from ElderlyHomePieces, an empty message or one ElderlyDoseRow
 * per dose, and a bottom spacer. Each row colours its border and picks its status chip from the
 * dose status through ElderlyStatusChip, and offers a scan button only while the dose can still be
 * confirmed. That button first makes its dose the active alarm through the caller's callbacks and
 * then opens the scanner, in that order. All colours come from MedTheme.
 */
package com.example.ui.elderly

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.DoseEvent
import com.example.data.model.DoseStatus
import com.example.data.model.PatientProfile
import com.example.data.model.UserAccount
import com.example.ui.theme.MedTheme

/**
 * The patient's home: today's doses with large controls. Embedded (self-care mode on the
 * caregiver dashboard) it shows the caregiver's own doses and never the pairing prompt.
 */
@Composable
fun ElderlyHomeScreen(
    currentPatient: PatientProfile?,
    userAccount: UserAccount,
    upcomingDoses: List<DoseEvent>,
    activeAlarm: DoseEvent?,
    onTriggerAlarm: (String) -> Unit,
    onOpenScanner: () -> Unit,
    onOpenPairing: () -> Unit,
    onOpenAuthSheet: () -> Unit,
    isEmbedded: Boolean = false
) {
    val c = MedTheme.c

    // A phone that is not paired yet has no doses to show: it offers pairing and signing in.
    if (currentPatient == null && !isEmbedded) {
        // When embedded, a null patient does not reach this branch, so self-care mode always falls
        // through to the list and takes its name from the account.
        ElderlyUnpairedContent(onOpenPairing = onOpenPairing, onOpenAuthSheet = onOpenAuthSheet)
        // The early return means none of the list below is emitted for an unpaired phone.
        return
    }

    // A null patient, a null name or a blank name such as "  " all fall back to the account's full
    // name; a name "Eka" is used as is.
    val displayName = currentPatient?.name?.takeIf { it.isNotBlank() } ?: userAccount.fullName
    // Sorted by the "HH:mm" text, which orders the same as the times.
    val doses = remember(upcomingDoses) { upcomingDoses.sortedBy { it.scheduledTime } }

    // Every item gets a key, so Compose keeps each item's state when the list changes. A
    // LazyColumn rejects duplicate keys, so dose ids must be unique within upcomingDoses.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bg)
            .testTag("elderly_home")
    ) {
        item(key = "greeting") {
            Column(modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 18.dp)) {
                Text(
                    text = if (isEmbedded) "ჩემი წამლები" else "გამარჯობა,",
                    color = c.textMuted,
                    fontSize = 18.sp
                )
                Text(
                    text = displayName,
                    color = c.textStrong,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.testTag("elderly_patient_name")
                )
            }
        }
        // The banner and header are added in every state, including an empty day, and no
        // connectivity check decides whether the banner shows.
        item(key = "offline_banner", content = ElderlyHomePieces.offlineBanner)
        item(key = "header", content = ElderlyHomePieces.header)

        // The empty message follows the header, and the items call below then adds nothing, so an
        // empty day shows greeting, banner, header, message and spacer.
        if (doses.isEmpty()) {
            item(key = "empty") {
                Text(
                    text = "დღეს წამლები არ არის დანიშნული",
                    color = c.textMuted,
                    fontSize = 18.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 32.dp)
                )
            }
        }

        // Rows follow the sorted order, so two doses at "08:00" and "07:30" are shown 07:30 first.
        items(doses, key = { it.id }) { dose ->
            ElderlyDoseRow(
                dose = dose,
                onScan = {
                    // The scanner needs the dose as the active alarm. A dose that is already the
                    // active alarm is not rung again, so its 15-minute window is not restarted.
                    if (activeAlarm?.id != dose.id) onTriggerAlarm(dose.id)
                    onOpenScanner()
                }
            )
        }

        // The spacer keeps the last card from sitting flush against the list's end.
        item(key = "bottom_space") { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * One dose: its time, name, dosage and status, and for a dose still to be taken a large scan
 * button.
 */
@Composable
private fun ElderlyDoseRow(dose: DoseEvent, onScan: () -> Unit) {
    val c = MedTheme.c
    // Only PENDING and ALARMING get the scan button; CONFIRMED_TAKEN, MISSED and ESCALATED rows
    // show their chip and no button.
    val canConfirm = dose.status == DoseStatus.PENDING || dose.status == DoseStatus.ALARMING
    // This when is an expression with no else, so it must list every DoseStatus value, and a new
    // status fails to compile here until it gets a border colour.
    val borderColor = when (dose.status) {
        DoseStatus.ALARMING, DoseStatus.ESCALATED, DoseStatus.MISSED -> c.dangerBorder
        DoseStatus.CONFIRMED_TAKEN -> c.successBorder
        DoseStatus.PENDING -> c.outline
    }

    // Only a ringing dose gets a 2dp border. ESCALATED and MISSED share the danger colour but keep
    // 1dp, so ringing stands out even among other danger rows.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("dose_row_${dose.id}"),
        shape = RoundedCornerShape(18.dp),
        color = c.surface,
        border = BorderStroke(if (dose.status == DoseStatus.ALARMING) 2.dp else 1.dp, borderColor)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The time badge sizes to its text with 12dp by 10dp padding, so every "HH:mm"
                // time gives a badge of the same width.
                Box(
                    modifier = Modifier
                        .background(c.primarySoft, RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = dose.scheduledTime,
                        color = c.primaryInk,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                Spacer(Modifier.width(14.dp))
                // weight(1f) gives the name and dosage the row width left over after the badge and
                // the 14dp gap, so long names wrap instead of pushing the badge off.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = dose.medicationName,
                        color = c.textStrong,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(text = dose.dosage, color = c.text, fontSize = 17.sp)
                }
            }

            // A blank instructions text drops its 8dp spacer as well, so the gap above the chip is
            // the same 10dp as with no instructions.
            if (dose.instructions.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(text = dose.instructions, color = c.textMuted, fontSize = 16.sp)
            }

            Spacer(Modifier.height(10.dp))
            ElderlyStatusChip(dose.status)

            if (canConfirm) {
                Spacer(Modifier.height(12.dp))
                // The button fires the row's onScan, which may ring the dose before opening the
                // scanner; a ringing dose gets the danger colour and a pending one the primary
                // colour.
                Button(
                    onClick = onScan,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .testTag("dose_scan_${dose.id}"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (dose.status == DoseStatus.ALARMING) c.danger else c.primary,
                        contentColor = Color.White
                    ),
                    content = ElderlyHomePieces.scanButtonLabel
                )
            }
        }
    }
}

/**
 * The status chip: taken, ringing and escalated use the chips in ElderlyHomePieces; the others show
 * their Georgian label in the same chip shape.
 */
@Composable
private fun ElderlyStatusChip(status: DoseStatus) {
    val c = MedTheme.c
    val shape = RoundedCornerShape(8.dp)
    // Each status maps to exactly one chip; ESCALATED alone adds its label text beside the chip,
    // in the danger text colour.
    when (status) {
        DoseStatus.CONFIRMED_TAKEN -> Surface(
            shape = shape, color = c.successSoft,
            content = ElderlyHomePieces.takenChip
        )
        DoseStatus.ALARMING -> Surface(
            shape = shape, color = c.dangerSoft,
            content = ElderlyHomePieces.ringingChip
        )
        DoseStatus.ESCALATED -> Row(verticalAlignment = Alignment.CenterVertically) {
            Surface(
                shape = shape, color = c.dangerSoft,
                content = ElderlyHomePieces.escalatedChip
            )
            Spacer(Modifier.width(8.dp))
            Text(status.georgianLabel, color = c.dangerText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        // PENDING and MISSED share one chip layout and differ only in colours: MISSED uses the
        // warning pair, PENDING the neutral surface and muted text.
        DoseStatus.PENDING, DoseStatus.MISSED -> Surface(
            shape = shape,
            color = if (status == DoseStatus.MISSED) c.warningSoft else c.surfaceAlt
        ) {
            Text(
                status.georgianLabel,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                color = if (status == DoseStatus.MISSED) c.warningText else c.textMuted,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Shown on a phone with no paired patient: pair with the caregiver's link or QR, or sign in.
 */
@Composable
private fun ElderlyUnpairedContent(onOpenPairing: () -> Unit, onOpenAuthSheet: () -> Unit) {
    val c = MedTheme.c
    // It carries the same "elderly_home" test tag as the dose list, so a test finds the home
    // screen by that tag whether or not the phone is paired.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bg)
            .padding(24.dp)
            .testTag("elderly_home"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box(
            modifier = Modifier
                .size(88.dp)
                .background(c.primarySoft, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Default.QrCodeScanner, contentDescription = null,
                tint = c.primaryInk, modifier = Modifier.size(48.dp)
            )
        }
        Spacer(Modifier.height(20.dp))
        Text(
            "ტელეფონი ჯერ არ არის დაკავშირებული",
            color = c.textStrong, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "დაასკანირეთ ან ჩასვით ოჯახის წევრის გამოგზავნილი ბმული",
            color = c.textMuted, fontSize = 18.sp, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(28.dp))
        // Pairing is the filled 64dp primary action and signing in is the 60dp outlined secondary
        // one, so pairing stands out as the main path.
        Button(
            onClick = onOpenPairing,
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .testTag("elderly_pair_button"),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = c.primary, contentColor = Color.White)
        ) {
            Icon(Icons.Default.QrCodeScanner, contentDescription = null, modifier = Modifier.size(26.dp))
            Spacer(Modifier.width(10.dp))
            Text("დაკავშირება", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(14.dp))
        // The outlined button sets its icon and text to the body text colour rather than relying
        // on the button's content colour.
        OutlinedButton(
            onClick = onOpenAuthSheet,
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .testTag("elderly_sign_in_button"),
            shape = RoundedCornerShape(16.dp),
            border = BorderStroke(1.dp, c.outlineStrong)
        ) {
            Icon(Icons.Default.Person, contentDescription = null, tint = c.text, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(10.dp))
            Text("შესვლა ანგარიშით", color = c.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}
