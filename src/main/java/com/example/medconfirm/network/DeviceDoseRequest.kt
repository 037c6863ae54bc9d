/*
 * Carries one dose confirmation: ids, scheduled time string and confirmed time in milliseconds.
 */
package com.example.medconfirm.network

data class DeviceDoseRequest(
    val id: String,
    val medicationId: String,
    val scheduledTime: String,
    val confirmedTimeMs: Long,
)
