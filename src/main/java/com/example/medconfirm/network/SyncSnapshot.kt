/*
 * Bundles patient, medication and dose-log lists, each empty unless given.
 */
package com.example.medconfirm.network

data class SyncSnapshot(
    val patients: List<SyncPatient> = emptyList(),
    val medications: List<SyncMedication> = emptyList(),
    val doseLog: List<SyncDose> = emptyList(),
)
