/*
 * Shows a near-full-width dialog form that collects a medication's name, package barcode, daily
 * times, dosage and stock, then builds a Medication, passes it to onAddMedication and calls
 * onDismiss. Every form value lives in remembered state inside AddMedicationDialog, optionally
 * seeded from an RxCandidate. The barcode can only come from BarcodeCaptureDialog, which is shown
 * while scannerOpen is true and writes its trimmed result back into codeState. Saving stays
 * disabled until both name and barcode are non-blank. On save, chip times and free-typed times
 * (parsed by normalizeTime) are merged into one sorted, de-duplicated list.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.example.data.model.CourseType
import com.example.data.model.Medication
import com.example.ocr.RxCandidate
import com.example.ui.theme.MedTheme

import java.util.UUID

/** A daily time chip: its Georgian label and its "HH:MM" time. */
private data class TimeSlot(val label: String, val time: String)

/** Daily time slots offered as chips, in display order. */
private val TIME_SLOTS = listOf(
    TimeSlot("დილა", "08:00"),
    TimeSlot("შუადღე", "13:00"),
    TimeSlot("საღამო", "19:00"),
    TimeSlot("ღამე", "22:00"),
)

/** Defaults for a newly-added medication. */
private const val DEFAULT_PACKAGE_SIZE = 30
/**
 * Every saved record gets this per-dose quantity; the form has no field to change it.
 */
private const val DEFAULT_QUANTITY_PER_DOSE = 1
/**
 * Saved as refillThresholdDays; like the per-dose quantity, the form offers no field for it.
 */
private const val DEFAULT_LOW_STOCK_THRESHOLD = 3

/**
 * @param initial optional OCR parse of a scanned prescription to pre-fill the form;
 * the user reviews/edits before saving.
 */
@Composable
fun AddMedicationDialog(
    initial: RxCandidate? = null,
    onDismiss: () -> Unit,
    onAddMedication: (Medication) -> Unit
) {
    // Pre-fill from a scanned prescription when provided; otherwise start blank with a
    // morning default.
    val nameState = remember { mutableStateOf(initial?.name ?: "") }
    // Prefilled times become the initial chip selection, and the set drops duplicates. A prefilled
    // time that matches none of the four chips stays selected without a visible chip, and it is
    // still saved. An empty times list gives an empty selection, not the 08:00 default.
    val selectedTimesState = remember { mutableStateOf(initial?.times?.toSet() ?: setOf("08:00")) }
    // The extra section starts expanded only when prefilled, so a scanned dosage is visible for
    // review.
    val showMoreState = remember { mutableStateOf(initial != null) }
    val doseState = remember { mutableStateOf(initial?.dosage ?: "") }
    // Held as text so the field can be empty or half-typed; it becomes a number only on save.
    val packageSizeState = remember { mutableStateOf(DEFAULT_PACKAGE_SIZE.toString()) }
    // Raw comma, semicolon or space separated times; nothing parses them until save is pressed.
    val extraTimesInputState = remember { mutableStateOf("") }

    // Mandatory barcode binding: the record can only be saved once a package barcode
    // has been scanned.
    val codeState = remember { mutableStateOf("") }
    // While true, the scanner dialog is composed on top of this one.
    val scannerOpen = remember { mutableStateOf(false) }

    // Recomputed on every recomposition from name and barcode only; dosage, times and stock never
    // block saving.
    val isFormValid = nameState.value.isNotBlank() && codeState.value.isNotBlank()

    // Dismissing the scanner without a result leaves codeState untouched, so an earlier scan is
    // kept.
    if (scannerOpen.value) {
        BarcodeCaptureDialog(
            title = "დაასკანირეთ წამლის კოლოფი",
            subtitle = "მიუთითეთ კამერა კოლოფზე დაბეჭდილ ბარკოდისკენ",
            onResult = { scanned ->
                codeState.value = scanned.trim()
                scannerOpen.value = false
            },
            onDismiss = { scannerOpen.value = false }
        )
    }

    // Back or an outside tap calls onDismiss, so nothing typed is saved.
    Dialog(
        onDismissRequest = onDismiss,
        // The surface sizes itself instead of using the platform dialog width.
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Takes 95% of the available width, then applies 16dp padding inside that width.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .padding(16.dp)
                .testTag("add_medication_dialog"),
            shape = RoundedCornerShape(24.dp),
            color = MedTheme.c.surface
        ) {
            // The column scrolls so the expanded extra section still fits on short screens.
            Column(
                modifier = Modifier
                    .padding(22.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top
            ) {
                // Header Row: Icon + Title + Close
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the icon and title the leftover width, so a long title
                    // cannot push the close button off the row.
                    Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier.size(40.dp).background(MedTheme.c.primarySoft, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Default.Medication, contentDescription = null, modifier = Modifier.size(24.dp), tint = MedTheme.c.primaryInk)
                        }
                        Spacer(Modifier.width(10.dp))
                        Text("წამლის დამატება", fontWeight = FontWeight.Bold, fontSize = 20.sp, color = MedTheme.c.textStrong)
                    }
                    // Closes the same way as the cancel button, without saving.
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = "დახურვა", tint = MedTheme.c.textBody)
                    }
                }
                Spacer(Modifier.height(18.dp))

                // Name (required).
                OutlinedTextField(
                    value = nameState.value,
                    onValueChange = { nameState.value = it },
                    modifier = Modifier.fillMaxWidth().testTag("med_name_input"),
                    label = { Text("წამლის სახელი") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = medConfirmTextFieldColors()
                )
                Spacer(Modifier.height(10.dp))

                // Package barcode — mandatory, and it can only be set by scanning the box.
                OutlinedButton(
                    onClick = { scannerOpen.value = true },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("med_scan_box_button"),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Icon(Icons.Default.QrCodeScanner, contentDescription = null, tint = MedTheme.c.primaryInk)
                    Spacer(Modifier.width(8.dp))
                    // The label switches to a confirmation once any non-blank barcode is stored.
                    Text(
                        text = if (codeState.value.isBlank()) "დაასკანირეთ წამლის კოლოფი" else "კოლოფი დასკანირებულია ✓",
                        fontSize = 14.sp,
                        color = MedTheme.c.primaryInk
                    )
                }
                // The hint shows only until a barcode has been scanned.
                if (codeState.value.isBlank()) {
                    Text(
                        text = "დამატებამდე დაასკანირეთ ზუსტად ის კოლოფი, რომლიდანაც წამალს იღებთ: სიგნალს მხოლოდ ეს კოლოფი გააჩერებს.",
                        fontSize = 12.sp,
                        color = MedTheme.c.textMuted,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
                Spacer(Modifier.height(18.dp))

                // Primary daily time selection — any of the 4 slots (or more via "more").
                Text("როდის მიიღებთ?", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = MedTheme.c.textStrong)
                Spacer(Modifier.height(8.dp))
                // chunked(2) turns the four slots into two rows of two. weight(1f) on each chip
                // splits its row evenly.
                TIME_SLOTS.chunked(2).forEach { rowSlots ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        rowSlots.forEach { slot ->
                            val checked = slot.time in selectedTimesState.value
                            FilterChip(
                                selected = checked,
                                onClick = {
                                    selectedTimesState.value = if (slot.time in selectedTimesState.value) {
                                        // Set minus and plus return new sets, so assigning them
                                        // changes the state value and triggers recomposition;
                                        // in-place mutation would not.
                                        selectedTimesState.value - slot.time
                                    } else {
                                        selectedTimesState.value + slot.time
                                    }
                                },
                                label = { Text("${slot.label} · ${slot.time}", fontSize = 14.sp, maxLines = 1) },
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 44.dp)
                                    .testTag("med_time_${slot.time}")
                            )
                        }
                    }
                }

                // Collapsible "more times" — secondary; the 4 chips above cover the daily case.
                TextButton(onClick = { showMoreState.value = !showMoreState.value }, modifier = Modifier.testTag("med_more_toggle")) {
                    Icon(
                        if (showMoreState.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                        contentDescription = null,
                        tint = MedTheme.c.primaryInk
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("სხვა დრო, დოზა, მარაგი", fontSize = 14.sp, color = MedTheme.c.primaryInk)
                }

                // When collapsed, extra times, dosage and stock keep whatever they last held,
                // defaults included.
                if (showMoreState.value) {
                    OutlinedTextField(
                        value = extraTimesInputState.value,
                        onValueChange = { extraTimesInputState.value = it },
                        modifier = Modifier.fillMaxWidth().testTag("med_times_input"),
                        label = { Text("დამატებითი დრო (მაგ: 10:00, 19:00)") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = medConfirmTextFieldColors()
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedTextField(
                            value = doseState.value,
                            onValueChange = { doseState.value = it },
                            modifier = Modifier.weight(1f).testTag("med_dosage_input"),
                            label = { Text("დოზა") },
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = medConfirmTextFieldColors()
                        )
                        // Non-digits are stripped and the text is capped at four characters, so a
                        // later toIntOrNull cannot overflow. For example, "12a5" becomes "125".
                        OutlinedTextField(
                            value = packageSizeState.value,
                            onValueChange = { packageSizeState.value = it.filter { c -> c.isDigit() }.take(4) },
                            modifier = Modifier.weight(1f).testTag("med_stock_input"),
                            label = { Text("მარაგი (ცალი)") },
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = medConfirmTextFieldColors()
                        )
                    }
                }
                // On save, typed times are split on comma, semicolon and space, and tokens
                // normalizeTime rejects are dropped. For example, "9.30, 19:00" yields "9.30", ""
                // and "19:00", which become "09:30" and "19:00". Merged with chips
                // {"08:00","19:00"}, this gives ["08:00","09:30","19:00"]. An empty merge falls
                // back to ["08:00"]. A blank stock field saves DEFAULT_PACKAGE_SIZE, while "0"
                // saves 0. Each save creates a fresh random UUID, so saving twice makes two
                // separate records.
                Spacer(Modifier.height(20.dp))

                // Save — full-width brand confirm, disabled while the form is invalid.
                Button(
                    onClick = {
                        // Combine the chip selection with any free-typed extra times; unparseable
                        // entries are dropped and an empty result falls back to the default slot.
                        val typed = extraTimesInputState.value
                            .split(",", ";", " ")
                            .mapNotNull { normalizeTime(it) }
                        val merged = (selectedTimesState.value + typed)
                            .toSortedSet()
                            .toList()
                            .ifEmpty { listOf("08:00") }
                        onAddMedication(
                            Medication(
                                id = UUID.randomUUID().toString(),
                                name = nameState.value.trim(),
                                dosage = doseState.value.trim(),
                                barcode = codeState.value,
                                instructions = "",
                                courseType = CourseType.CHRONIC,
                                totalPills = packageSizeState.value.toIntOrNull() ?: DEFAULT_PACKAGE_SIZE,
                                pillsPerDose = DEFAULT_QUANTITY_PER_DOSE,
                                scheduledTimes = merged,
                                refillThresholdDays = DEFAULT_LOW_STOCK_THRESHOLD,
                                // ARGB colour value
                                colorTagHex = 0xFF00668B,
                            )
                        )
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp).testTag("confirm_add_med_btn"),
                    enabled = isFormValid,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MedTheme.c.primary,
                        contentColor = Color.White
                    )
                ) {
                    // The confirm label reuses the dialog title text.
                    Text("წამლის დამატება", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                }
                Spacer(Modifier.height(4.dp))
                // Cancel only dismisses, so all entered state is discarded with the dialog.
                TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                    Text("გაუქმება", color = MedTheme.c.textMuted)
                }
            }
        }
    }
}

/** Accepts "9:30", "09:30" or "9.30" and returns "09:30"; anything else yields null. */
private fun normalizeTime(raw: String): String? {
    // Accepts one or two hour digits, a colon or dot, and exactly two minute digits after
    // trimming. Inputs like "930", "9:5" and "09:30am" return null.
    val match = Regex("^(\\d{1,2})[:.](\\d{2})$").matchEntire(raw.trim()) ?: return null
    val hh = match.groupValues[1].toInt()
    val mm = match.groupValues[2].toInt()
    // The pattern alone would let "24:00" or "7:60" through; this range check rejects them.
    if (hh !in 0..23 || mm !in 0..59) return null
    // Zero-padding makes every stored time five characters, so string sorting of merged times
    // matches clock order. For example, "9.30" becomes "09:30" and sorts before "19:00".
    return "%02d:%02d".format(hh, mm)
}
