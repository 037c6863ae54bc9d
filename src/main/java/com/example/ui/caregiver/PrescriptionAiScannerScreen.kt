/*
 * Renders one scrolling screen where the user picks a prescription photo and then sees what was
 * extracted from it. The caller owns the AiExtractionUiState. The screen only reads it and reports
 * events through three callbacks: a picked image Uri, a chosen RxCandidate and a reset request.
 * Below a fixed header, each state adds its own items. Idle and Failed show the pick button,
 * Loading shows a spinner with its message, and Found lists the candidates followed by a reset
 * button. The screen does not change the state itself, so moving between states relies on the
 * caller reacting to those callbacks.
 */
package com.example.ui.caregiver

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ocr.RxCandidate
import com.example.ui.AiExtractionUiState
import com.example.ui.theme.MedTheme

@Composable
fun PrescriptionAiScannerScreen(
    state: AiExtractionUiState,
    onImagePicked: (Uri) -> Unit,
    onUse: (RxCandidate) -> Unit,
    onReset: () -> Unit,
) {
    // The launcher is created on every composition, outside the `when`, so the Idle and Failed
    // branches share it. GetContent yields null when the user backs out of the picker, and in that
    // case nothing is reported and the current state stays on screen.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) onImagePicked(uri)
    }
    // The list's content is rebuilt from `state` on each recomposition, and the header is always
    // its first item.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(MedTheme.c.bg).testTag("prescription_ai_scanner_screen"),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            ScannerHeader()
        }

        // Idle is matched by equality, while the other states are matched with `is` checks because
        // their `message` or `items` are read inside the branch.
        when (state) {
            AiExtractionUiState.Idle -> item { PickButton { picker.launch("image/*") } }
            is AiExtractionUiState.Loading -> item {
                Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = MedTheme.c.surface), modifier = Modifier.fillMaxWidth()) {
                    Row(modifier = Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Width and height are fixed at 28dp so the spinner stays small beside the
                        // message text in the row.
                        CircularProgressIndicator(modifier = Modifier.width(28.dp).height(28.dp))
                        Spacer(Modifier.width(14.dp))
                        Text(state.message, color = MedTheme.c.text, fontSize = 14.sp)
                    }
                }
            }
            is AiExtractionUiState.Found -> {
                item {
                    // The count in the heading comes from `state.items.size`, so three candidates
                    // show 3 and an empty list shows 0 with no cards below it.
                    Text("ნაპოვნია ${state.items.size}. აირჩიეთ და გადაამოწმეთ:", color = MedTheme.c.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                // Candidates are emitted by index with no key, so list items are identified by
                // their position in `state.items`.
                items(state.items.size) { i ->
                    RxCandidateItem(state.items[i], onUse)
                }
                item {
                    // Reset only calls `onReset`. Clearing the candidate list is left to whatever
                    // state the caller supplies next.
                    OutlinedButton(onClick = onReset, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                        ResetButtonLabel()
                    }
                }
            }
            is AiExtractionUiState.Failed -> {
                item {
                    Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = MedTheme.c.surface), modifier = Modifier.fillMaxWidth()) {
                        // The failure message is shown as given, and the pick button below it lets
                        // the user try another photo without resetting first.
                        Text(state.message, modifier = Modifier.padding(18.dp), color = MedTheme.c.text, fontSize = 14.sp, lineHeight = 20.sp)
                    }
                }
                item {
                    PickButton { picker.launch("image/*") }
                }
            }
        }
    }
}

@Composable
private fun PickButton(onClick: () -> Unit) {
    // Both the Idle and the Failed branch render this button with the same test tag. The `when`
    // picks only one branch, so at most one of them exists at a time.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(56.dp).testTag("take_rx_photo_button"),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = MedTheme.c.primary, contentColor = Color.White)
    ) {
        // The label is emitted inside the Button's content row, which places its icon, spacer and
        // text side by side.
        PickButtonLabel()
    }
}

@Composable
private fun ScannerHeader() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MedTheme.c.primary),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp)
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has a null content description, so accessibility services skip it and
                // only the text beside it is read.
                Icon(Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.size(22.dp), tint = MedTheme.c.amber)
                Spacer(Modifier.width(8.dp))
                Text("რეცეპტის სკანერი", color = MedTheme.c.amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(6.dp))
            Text("წამლები რეცეპტის ფოტოდან", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Recognition runs on the phone and reads Latin letters only.
            Text(
                "აირჩიეთ რეცეპტის ფოტო. წამლის სახელი და დოზა (ლათინური ასოებით) ტელეფონზევე ამოიკითხება, შემდეგ აირჩიეთ და გადაამოწმეთ.",
                modifier = Modifier.padding(top = 4.dp),
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 12.sp,
                lineHeight = 16.sp
            )
        }
    }
}

/**
 * Emits three siblings with no layout of its own, so their arrangement depends on the caller.
 * Inside a Button they sit in a row.
 */
@Composable
private fun PickButtonLabel() {
    Icon(Icons.Default.PhotoLibrary, contentDescription = null, modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    Text("რეცეპტის ფოტოს არჩევა", fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun ResetButtonLabel() {
    // The tint and text colour are set explicitly because an OutlinedButton otherwise applies its
    // own content colour.
    Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp), tint = MedTheme.c.primaryInk)
    Spacer(Modifier.width(6.dp))
    Text("სხვა ფოტოს სკანირება", color = MedTheme.c.primaryInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * One parsed medicine: name, dose and the default times for its per-day count. Choosing it hands
 * the candidate to onUse, which opens the add-medication dialog prefilled.
 */
@Composable
private fun RxCandidateItem(candidate: RxCandidate, onUse: (RxCandidate) -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().testTag("rx_candidate_${candidate.name}"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MedTheme.c.surface),
        elevation = CardDefaults.cardElevation(1.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(40.dp).background(MedTheme.c.primarySofter, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Medication, contentDescription = null, modifier = Modifier.size(22.dp), tint = MedTheme.c.infoInk)
            }
            Spacer(Modifier.width(12.dp))
            // `weight(1f)` gives the text column the width left over after the icon and the use
            // button. Its third line joins the optional per-day prefix and the times. For example,
            // perDay = 2 with times ["08:00", "20:00"] shows the prefix with 2, then " • " and
            // "08:00, 20:00". A null perDay shows only the times.
            Column(modifier = Modifier.weight(1f)) {
                Text(candidate.name, color = MedTheme.c.textStrong, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(candidate.dosage, color = MedTheme.c.text, fontSize = 13.sp)
                // An unknown per-day count still gets the single default time from RxCandidate.
                Text(
                    (candidate.perDay?.let { "დღეში $it-ჯერ • " } ?: "") + candidate.times.joinToString(", "),
                    color = MedTheme.c.textMuted,
                    fontSize = 12.sp
                )
            }
            Spacer(Modifier.width(8.dp))
            // The whole candidate is passed to `onUse`, and the screen keeps showing the list
            // afterwards unless the caller changes the state.
            Button(
                onClick = { onUse(candidate) },
                modifier = Modifier.testTag("use_rx_candidate_${candidate.name}"),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MedTheme.c.primary, contentColor = Color.White)
            ) {
                Text("გამოყენება", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
