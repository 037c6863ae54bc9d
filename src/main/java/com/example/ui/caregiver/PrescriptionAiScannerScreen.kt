package com.example.ui.caregiver

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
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

/**
 * Renders one AiExtractionUiState and reports picks, choices and resets through callbacks, keeping
 * no state of its own beyond the picker launcher.
 */
@Composable
fun PrescriptionAiScannerScreen(
    state: AiExtractionUiState,
    onImagePicked: (Uri) -> Unit,
    onUse: (RxCandidate) -> Unit,
    onReset: () -> Unit,
) {
    // GetContent hands back null when the user cancels the picker, so only a real uri is forwarded
    // and cancelling leaves the state unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) onImagePicked(uri)
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(MedTheme.c.bg).testTag("prescription_ai_scanner_screen"),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            ScannerHeader()
        }

        // Loading shows no pick button, so no new image can be chosen until the state leaves
        // Loading. Idle and Failed both offer the picker, which makes Failed retryable.
        when (state) {
            AiExtractionUiState.Idle -> item { PickButton { picker.launch("image/*") } }
            is AiExtractionUiState.Loading -> item {
                Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = MedTheme.c.surface), modifier = Modifier.fillMaxWidth()) {
                    Row(modifier = Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.width(28.dp).height(28.dp))
                        Spacer(Modifier.width(14.dp))
                        Text(state.message, color = MedTheme.c.text, fontSize = 14.sp)
                    }
                }
            }
            is AiExtractionUiState.Found -> {
                item {
                    Text("ნაპოვნია ${state.items.size}. აირჩიეთ და გადაამოწმეთ:", color = MedTheme.c.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                // Items are addressed by index into state.items. An empty list still renders the
                // count line (showing 0) and the reset button.
                items(state.items.size) { i ->
                    RxCandidateItem(state.items[i], onUse)
                }
                item {
                    OutlinedButton(onClick = onReset, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                        ResetButtonLabel()
                    }
                }
            }
            is AiExtractionUiState.Failed -> {
                item {
                    Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = MedTheme.c.surface), modifier = Modifier.fillMaxWidth()) {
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
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(56.dp).testTag("take_rx_photo_button"),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = MedTheme.c.primary, contentColor = Color.White)
    ) {
        PickButtonLabel()
    }
}
