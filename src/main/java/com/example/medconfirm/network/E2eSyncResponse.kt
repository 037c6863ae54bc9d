/*
 * Groups an optional account with patient and event lists, both defaulting to empty lists.
 */
package com.example.medconfirm.network

data class E2eSyncResponse(
    val account: E2eAccount? = null,
    val patients: List<E2ePatientBlob> = emptyList(),
    val events: List<E2eEvent> = emptyList(),
)
