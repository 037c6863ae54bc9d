/*
 * Renders a caregiver escalation alert as a padded column. A header row holds a warning icon, a
 * fixed bold label and the alert's formatted time. The alert's message text sits below the header.
 * All text uses danger colors from MedTheme.
 */
package com.example.ui.caregiver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.EscalationAlert
import com.example.ui.theme.MedTheme

@Composable
fun ColumnScope.CaregiverAlertContent(alert: EscalationAlert) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // SpaceBetween keeps the icon and label grouped on the left and pushes the time to the
        // right edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MedTheme.c.dangerInk
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "მზრუნველის გაფრთხილება გაიგზავნა!",
                    color = MedTheme.c.dangerText,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Text(
                text = alert.formattedTime,
                color = MedTheme.c.dangerText,
                fontSize = 14.sp
            )
        }
        
        Spacer(modifier = Modifier.height(6.dp))
        
        Text(
            text = alert.messageText,
            color = MedTheme.c.dangerText,
            fontSize = 14.sp,
            lineHeight = 16.sp
        )
    }
}
