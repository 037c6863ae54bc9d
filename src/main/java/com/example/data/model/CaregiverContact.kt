/*
 * Holds one caregiver's contact details and per-channel alert preferences, with both alert
 * channels on by default.
 */
package com.example.data.model

data class CaregiverContact(
    val id: String,
    val name: String,
    val relationship: String,
    val phoneNumber: String,
    val isPrimary: Boolean = false,
    val enableSmsEscalation: Boolean = true,
    val enablePushNotification: Boolean = true
)
