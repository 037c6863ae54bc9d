package com.example.medconfirm.network

// ─── Pairing ──────────────────────────────────────────────────────────────────

data class PairResponse(
    val token:        String?         = null,
    val patient:      SyncPatient?    = null,
    val medications:  List<SyncMedication> = emptyList(),
    val doseLog:      List<SyncDose>  = emptyList(),
    val error:        String?         = null
)
