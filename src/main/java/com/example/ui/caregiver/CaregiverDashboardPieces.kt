/*
 * Supplies fixed pieces of caregiver dashboard UI as composable lambda values that callers drop
 * into slots: button contents, a badge, a chip and a list header. Each piece draws only static
 * text, icons and spacing, taking colors from MedTheme.c where a color is set at all. None takes
 * parameters or holds state, so the caller supplies clicks, containers and layout. Being vals in
 * an object, each lambda is created once and the same instance is reused on every composition.
 */
package com.example.ui.caregiver

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.MedTheme

/**
 * Nested objects only group the pieces; Content holds everything drawn inside some container.
 */
object CaregiverDashboardPieces {
    object Content {
        /**
         * No receiver, so it fits any slot typed () -> Unit; the small padding keeps the badge
         * tight around its text.
         */
        internal val adminBadge: @Composable (() -> Unit)  = @Composable {
            Text(
                "👑 ადმინი",
                color = MedTheme.c.text,
                fontWeight = FontWeight.Black,
                fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
            )
        }

        /**
         * The RowScope receiver matches the content slot of Material3 buttons; with no color set,
         * the text takes the enclosing button's content color.
         */
        internal val openAdminLabel: @Composable (RowScope.() -> Unit)  = {
            Text("👑 ადმინი", fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }

        /**
         * Chip body: an icon beside a two-line column, vertically centred.
         */
        internal val pairingQrChip: @Composable (() -> Unit)  = @Composable {
            Row(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null description marks the icon as decorative, so accessibility services read
                // only the text beside it.
                Icon(Icons.Default.Sync, contentDescription = null, modifier = Modifier.size(16.dp), tint = MedTheme.c.primaryInk)
                Spacer(Modifier.width(6.dp))
                Column {
                    Text("დაკავშირება", color = MedTheme.c.textMuted, fontSize = 14.sp)
                    Text(
                        "QR კოდი",
                        color = MedTheme.c.primaryInk,
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp
                    )
                }
            }
        }

        /**
         * Icon tint is unset, so it follows the button's content color like the label.
         */
        internal val addMedicationLabel: @Composable (RowScope.() -> Unit)  = {
            Icon(
                Icons.Default.Add,
                null,
                Modifier.size(16.dp)
            )
            Spacer(Modifier.width(4.dp))
            Text("წამლის დამატება", fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }

        internal val openScannerLabel: @Composable (RowScope.() -> Unit)  = {
            Icon(
                Icons.Default.AutoAwesome,
                null,
                Modifier.size(16.dp)
            )
            Spacer(Modifier.width(4.dp))
            Text("რეცეპტის სკანერი", fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }

        /**
         * The LazyItemScope receiver means this can only be passed as lazy list item content, such
         * as item(content = alertsHeader).
         */
        internal val alertsHeader: @Composable (LazyItemScope.() -> Unit)  = {
            Text(
                "🚨 15 წუთი გავიდა: გადაუდებელი შეტყობინება",
                color = MedTheme.c.dangerInk,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp
            )
        }

        /**
         * maxLines = 1 keeps the label on one row in a narrow button.
         */
        internal val testAlarmLabel: @Composable (RowScope.() -> Unit)  = {
            Icon(
                Icons.Default.NotificationsActive,
                null,
                Modifier.size(15.dp)
            )
            Spacer(Modifier.width(4.dp))
            Text("ტესტი", maxLines = 1, fontSize = 14.sp)
        }

        /**
         * Reuses the Add icon from addMedicationLabel, at 15dp like testAlarmLabel.
         */
        internal val refillLabel: @Composable (RowScope.() -> Unit)  = {
            Icon(
                Icons.Default.Add,
                null,
                Modifier.size(15.dp)
            )
            Spacer(Modifier.width(4.dp))
            Text("+30 აბი", maxLines = 1, fontSize = 14.sp)
        }
    }
}
