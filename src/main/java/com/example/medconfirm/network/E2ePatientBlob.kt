/*
 * Pairs a patient id with its blob; updatedAt defaults to null and paired to false.
 */
package com.example.medconfirm.network

data class E2ePatientBlob(
    val pid: String,
    val blob: String,
    val updatedAt: String? = null,
    val paired: Boolean = false,
)
