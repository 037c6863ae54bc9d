package com.example.ui.elderly

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared button contents used by the active alarm fullscreen dialog.
object ActiveAlarmPieces {

    /**
     * Button content for a RowScope. The icon has no content description, so accessibility
     * services read only the text. It sits 12dp before the label.
     */
    internal val scanButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.QrCodeScanner, contentDescription = null,
            modifier = Modifier.size(28.dp)
        )
        Spacer(Modifier.width(12.dp))
        Text(
            "კოლოფის დასკანირება", fontSize = 18.sp,
            fontWeight = FontWeight.Bold)
    }

    /**
     * The 16dp icon, 6dp gap and 12sp text are smaller than in scanButtonContent, so this row
     * reads as secondary to it.
     */
    internal val fastForwardButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Warning, contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text("15 წუთის გამოტოვება (ტესტი, მხოლოდ debug)", fontSize = 12.sp)
    }
}
