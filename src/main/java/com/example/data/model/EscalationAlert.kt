/*
 * Records one caregiver notification about a dose, unresolved by default and stamped with its
 * creation time unless one is given.
 */
package com.example.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class EscalationAlert(
    val id: String,
    val medicationName: String,
    val dosage: String,
    val timestamp: Long = System.currentTimeMillis(),
    val targetCaregiverName: String,
    val targetPhoneNumber: String,
    val channel: String = "Push",
    val messageText: String,
    val resolved: Boolean = false
) {
    val formattedTime: String
        get() {
            // A new formatter is built on each read, so output follows the current default locale,
            // with hours in 24-hour form.
            val sdf = SimpleDateFormat("HH:mm, dd MMM", Locale.getDefault())
            return sdf.format(Date(timestamp))
        }
}
