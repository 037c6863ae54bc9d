package com.example.medconfirm.network

data class SyncMedication(
    val id: String,
    val name: String,
    val dosage: String,
    val barcode: String,
    val instructions: String,
    val courseType: String,
    val totalPills: Int,
    val pillsPerDose: Int,
    val scheduledTimes: List<String>,
    val refillThresholdDays: Int,
    val notes: String,
    val colorTagHex: Long,
    val patientId: String,
)
