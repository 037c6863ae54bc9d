/*
 * Shows a full-width dialog for adding one more person to the patient list. The user picks a
 * relationship from chips built from every RelationshipType entry and can optionally type a name.
 * Both values are held in local Compose state, which drives the placeholder, the info text and the
 * button result. Confirming passes the name, or a fallback built from the relationship label, to
 * onAddPatient and then calls onDismiss. The dismiss request, the close icon and Cancel only call
 * onDismiss.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.model.MultiObjectPricing
import com.example.data.model.RelationshipType
import com.example.ui.theme.MedTheme

/**
 * Composable entry point; onAddPatient always gets age 0, an empty medical history and an empty
 * allergy list, so only the name and the relationship label come from user input, and
 * currentPatientCount only affects the header number shown.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AddPatientDialog(
    currentPatientCount: Int = 1,
    onDismiss: () -> Unit,
    onAddPatient: (name: String, age: Int, relationship: String, medicalHistory: String, allergies: List<String>) -> Unit
) {
    // Remembered state lives only while the dialog stays in composition, so reopening it starts
    // again from an empty name and the default relationship.
    var name by remember { mutableStateOf("") }
    // Holds the relationship's georgianLabel string rather than the enum, so chip selection
    // compares labels; two entries sharing a label would both appear selected.
    var selectedRelation by remember { mutableStateOf(RelationshipType.MOTHER.georgianLabel) }

    // Next patient's cost and the index shown in the header
    MultiObjectPricing.getNextPatientCost(currentPatientCount)
    // Header index counts the person being added, for example currentPatientCount 1 shows #2 and
    // the default 1 also gives #2.
    val nextIndex = currentPatientCount + 1

    // Turning off usePlatformDefaultWidth lets the Surface below take 95% of the window width
    // instead of the platform's narrower dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .padding(16.dp)
                .testTag("add_patient_dialog"),
            shape = RoundedCornerShape(24.dp),
            color = MedTheme.c.surface
        ) {
            // Vertical scrolling keeps the lower buttons reachable when the chips wrap onto
            // several lines or the screen is short.
            Column(
                modifier = Modifier.padding(22.dp).verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Header
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    // Weight 1f gives the icon and title all space the close button does not need,
                    // so the close button stays at the right edge.
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.Start) {
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .background(MedTheme.c.primarySoft, shape = CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.PersonAdd,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = MedTheme.c.primaryInk
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(
                                text = "ადამიანის დამატება", // Add a person
                                color = MedTheme.c.textStrong,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = "დამატებითი ადამიანი #$nextIndex", // Additional person #
                                color = MedTheme.c.textMuted,
                                fontSize = 12.sp
                            )
                        }
                    }

                    // Closing here adds nothing; it behaves the same as Cancel and an outside
                    // dismiss.
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = null, tint = MedTheme.c.text)
                    }
                }

                Spacer(Modifier.height(14.dp))

                Text(
                    text = "აირჩიეთ ნათესაური კავშირი:", // Select relationship:
                    modifier = Modifier.fillMaxWidth(),
                    color = MedTheme.c.text,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )

                Spacer(Modifier.height(6.dp))
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Chips follow the enum declaration order, one per entry; tapping a chip
                    // stores its label, and the text colour and weight switch to the selected
                    // style when it matches.
                    RelationshipType.values().forEach { relType ->
                        FilterChip(
                            selected = selectedRelation == relType.georgianLabel,
                            onClick = { selectedRelation = relType.georgianLabel },
                            label = {
                                Text(
                                    text = relType.georgianLabel,
                                    color = if (selectedRelation == relType.georgianLabel) MedTheme.c.onAccent else MedTheme.c.textStrong,
                                    fontSize = 12.sp,
                                    fontWeight = if (selectedRelation == relType.georgianLabel) FontWeight.Bold else FontWeight.Medium
                                )
                            },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = MedTheme.c.surfaceAlt,
                                labelColor = MedTheme.c.textStrong,
                                selectedContainerColor = MedTheme.c.primary,
                                selectedLabelColor = Color.White
                            )
                        )
                    }
                }

                // The name field below is optional; its placeholder echoes the current
                // relationship label, so it changes whenever a different chip is picked.
                Spacer(Modifier.height(12.dp))

                // Patient full name query input
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth().testTag("patient_name_input"),
                    label = { Text("პაციენტის სრული სახელი (არასავალდებულო)") }, // Patient full name (optional)
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = medConfirmTextFieldColors(),
                    placeholder = { Text("მაგ: $selectedRelation") } // E.g.: selected relationship
                )

                Spacer(Modifier.height(14.dp))

                // Informational requirement text
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = MedTheme.c.surfaceAlt
                ) {
                    // The text interpolates selectedRelation, so it recomposes with the chosen
                    // relationship label on each chip change.
                    Text(
                        text = "დამატების შემდეგ მიიღებთ QR კოდს. მისი სკანირებით $selectedRelation საკუთარ ტელეფონზე შევა, პაროლის გარეშე.",
                        modifier = Modifier.padding(10.dp),
                        color = MedTheme.c.text,
                        fontSize = 12.sp,
                        lineHeight = 15.sp
                    )
                }

                Spacer(Modifier.height(18.dp))

                // Action buttons
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Cancel takes weight 1 against 1.4 for confirm, so confirm gets about 58% of
                    // the row width left after the 10dp gap.
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Text(
                            "გაუქმება", // Cancel
                            color = MedTheme.c.text,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 12.sp
                        )
                    }

                    // isBlank treats an empty or whitespace-only name as missing and builds a name
                    // from the relationship label, for example "   " with the default relationship
                    // becomes the fallback with that label in parentheses; a non-blank name is
                    // passed untrimmed, so " Ana " keeps its spaces. onAddPatient runs before
                    // onDismiss, so the caller receives the data before the dialog is asked to
                    // close.
                    Button(
                        onClick = {
                            val finalName = if (name.isBlank()) {
                                "ადამიანი ($selectedRelation)"
                            } else {
                                name
                            }
                            onAddPatient(finalName, 0, selectedRelation, "", emptyList())
                            onDismiss()
                        },
                        modifier = Modifier.weight(1.4f).testTag("confirm_add_patient_btn"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MedTheme.c.primary,
                            contentColor = MedTheme.c.onAccent,
                        )
                    ) {
                        Text(
                            text = "თავისუფალია",
                            fontWeight = FontWeight.Bold,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
    }
}
