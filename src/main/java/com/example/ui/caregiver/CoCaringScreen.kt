/*
 * Shows a caregiver contact screen: a header card with a notice and an add button, a count of
 * contacts, one card per contact, and a dialog for adding a new one. The list comes in from the
 * caller and is only read here. Adds and removes leave through the two callbacks. The only state
 * held here is whether the add dialog is open, plus the dialog's three text inputs, which exist
 * only while the dialog is shown. The dialog opens from the header button and closes on dismiss,
 * on cancel, or after a confirm with a non-blank name.
 */
package com.example.ui.caregiver

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import com.example.data.model.CaregiverContact
import com.example.ui.components.medConfirmTextFieldColors
import com.example.ui.theme.MedTheme

/**
 * The screen never updates `caregivers` itself, so a new or removed contact only shows up once the
 * caller passes a changed list. `onAddCaregiver` receives name, relationship and phone in that
 * order. `onRemoveCaregiver` receives a contact's id.
 */
@Composable
fun CoCaringScreen(
    caregivers: List<CaregiverContact>,
    onAddCaregiver: (String, String, String) -> Unit,
    onRemoveCaregiver: (String) -> Unit
) {
    // Held with `remember`, so it lasts across recompositions while this composable stays in
    // composition. The header button sets it to true; dismiss, cancel and a successful confirm set
    // it back to false.
    var showAddDialog by remember { mutableStateOf(false) }

    // The header and the count are separate `item` blocks ahead of the rows, so they scroll away
    // with the list. The dialog is emitted after the `LazyColumn`, not inside it.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(MedTheme.c.bg)
            .testTag("co_caring_screen"),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            // Notice card explaining who gets alerted, with the add button
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MedTheme.c.primary
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 3.dp)
            ) {
                Column(modifier = Modifier.padding(18.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.Group,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = MedTheme.c.amber
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "საოჯახო ქსელი",
                            color = MedTheme.c.amber,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "ოჯახის საერთო მზრუნველობა",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The notice only describes alerting. Nothing on this screen sends alerts or
                    // tracks the time it mentions.
                    Text(
                        text = "თუ პაციენტი 15 წთ-ში არ დაასკანირებს ბარკოდს ან წამლის მარაგი იწურება, შეტყობინება ეგზავნებათ თანამზრუნველებს.",
                        modifier = Modifier.padding(top = 4.dp),
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )
                    Spacer(modifier = Modifier.height(14.dp))
                    // Only opens the dialog. Nothing is added until the dialog's confirm button
                    // passes its check.
                    Button(
                        onClick = { showAddDialog = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("add_co_caregiver_button"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MedTheme.c.amber,
                            contentColor = MedTheme.c.navy
                        )
                    ) {
                        Text("თანამზრუნველის მიმატება", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }

        item {
            // The count is read from `caregivers.size` on each composition, so it follows the
            // caller's list. For example, three contacts show (3), and zero shows (0) with no rows
            // below.
            Text(
                text = "აქტიური მზრუნველები (${caregivers.size})",
                color = MedTheme.c.textStrong,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // Each entry in the list gets one row. This screen only reads the list and never changes
        // it; additions go through onAddCaregiver, removals through onRemoveCaregiver.
        items(caregivers) { caregiver ->
            CaregiverItem(caregiver, onRemoveCaregiver)
        }
    }

    // Add Caregiver Alert Dialog
    if (showAddDialog) {
        // These are remembered inside the `if`, so they are created when the dialog enters
        // composition and dropped when it leaves. Each opening therefore starts fresh, even after
        // a cancel with text typed in.
        var nameInput by remember { mutableStateOf("") }
        var relationInput by remember { mutableStateOf("") }
        // The phone field starts with a fixed prefix rather than empty. The user can edit or
        // delete it, and whatever remains is passed on exactly as typed.
        var phoneInput by remember { mutableStateOf("+995 5") }

        // `onDismissRequest` fires on a tap outside the dialog or on back. It only hides the
        // dialog, so typed input is dropped and no callback runs.
        AlertDialog(
            onDismissRequest = { showAddDialog = false },
            // The dialog sizes itself (280-560dp): the platform width makes text fields re-measure without end under Robolectric.
            properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false),
            title = {
                Text(
                    text = "ოჯახის წევრის დამატება",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The name field is the only one the confirm button checks.
                    OutlinedTextField(
                        value = nameInput,
                        onValueChange = { nameInput = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("add_caregiver_name_input"),
                        label = { Text("სახელი") },
                        placeholder = { Text("სახელი და გვარი", fontSize = 13.sp) },
                        singleLine = true,
                        colors = medConfirmTextFieldColors()
                    )
                    // The relationship field is optional. A blank value is swapped for a default
                    // label at confirm time.
                    OutlinedTextField(
                        value = relationInput,
                        onValueChange = { relationInput = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("add_caregiver_relation_input"),
                        label = { Text("ნათესაობა") },
                        placeholder = { Text("ნათესაობა (მაგ: ქალიშვილი)", fontSize = 13.sp) },
                        singleLine = true,
                        colors = medConfirmTextFieldColors()
                    )
                    // There is no placeholder here because the field never starts empty; it opens
                    // with the prefix.
                    OutlinedTextField(
                        value = phoneInput,
                        onValueChange = { phoneInput = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("add_caregiver_phone_input"),
                        label = { Text("ტელეფონი") },
                        singleLine = true,
                        colors = medConfirmTextFieldColors()
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (nameInput.isNotBlank()) {
                            // The call runs only when `nameInput.isNotBlank()`. A name of only
                            // spaces makes the click do nothing and leaves the dialog open. Values
                            // are passed untrimmed: a name with a trailing space keeps it. A
                            // relationship of only spaces becomes the default label through
                            // `ifBlank`. The phone is passed as is, so an untouched field sends
                            // just the prefix.
                            onAddCaregiver(
                                nameInput,
                                relationInput.ifBlank { "თანამზრუნველი" },
                                phoneInput
                            )
                            // The dialog closes after the callback returns. Leaving composition
                            // also discards the three inputs, so the next opening starts empty.
                            showAddDialog = false
                        }
                    },
                    modifier = Modifier.testTag("confirm_add_caregiver_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = MedTheme.c.primary)
                ) {
                    Text("დამატება")
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { showAddDialog = false }
                ) {
                    // Cancel does the same as dismiss: it hides the dialog without calling
                    // `onAddCaregiver`.
                    Text("გაუქმება")
                }
            }
        )
    }
}

/**
 * One contact row: name, relation and phone, with a remove button that hands the contact's id to
 * onRemove. The list itself is owned by the caller.
 */
@Composable
private fun CaregiverItem(caregiver: CaregiverContact, onRemove: (String) -> Unit) {
    // The test tag embeds the contact's id, so each row can be found by id. Two contacts with the
    // same id would give two rows the same tag.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("caregiver_item_${caregiver.id}"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MedTheme.c.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(40.dp).background(MedTheme.c.primarySofter, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(22.dp), tint = MedTheme.c.infoInk)
            }
            Spacer(modifier = Modifier.width(12.dp))
            // `weight(1f)` gives the text column all width left after the avatar and spacer, which
            // keeps the delete button at the right edge however long the name or phone is.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = caregiver.name,
                    color = MedTheme.c.textStrong,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = caregiver.relationship,
                    color = MedTheme.c.textMuted,
                    fontSize = 12.sp
                )
                Text(
                    text = caregiver.phoneNumber,
                    color = MedTheme.c.text,
                    fontSize = 13.sp
                )
            }
            // Tapping only reports the id. The row stays visible until the caller drops the
            // contact from the list it passes in, and there is no confirmation step before
            // `onRemove` is called.
            IconButton(
                onClick = { onRemove(caregiver.id) },
                modifier = Modifier.testTag("remove_caregiver_${caregiver.id}")
            ) {
                Icon(Icons.Default.Delete, contentDescription = "წაშლა", tint = MedTheme.c.danger)
            }
        }
    }
}
