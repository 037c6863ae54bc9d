package com.example.medconfirm.network

data class SyncDose(
    val id: String,
    val medicationId: String,
    val scheduledTime: String,
    val status: String,
    val confirmedTimeMs: Long? = null,
)
