/*
 * Carries a patient's id and name, with relation, pairing code and monthly price defaulting to
 * blank or zero.
 */
package com.example.medconfirm.network

data class SyncPatient(
    val id: String,
    val name: String,
    val relation: String = "",
    val pairingCode: String = "",
    val monthlyPrice: Double = 0.0,
)
