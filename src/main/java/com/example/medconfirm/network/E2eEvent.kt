/*
 * Only id and blob must be supplied; pid and seq fall back to their defaults.
 */
package com.example.medconfirm.network

data class E2eEvent(
    val pid: String = "",
    val id: String,
    val blob: String,
    val seq: Long = 0,
)
