/*
 * Every field has a default, so a response may carry any subset of token, pid, blob, events or
 * error.
 */
package com.example.medconfirm.network

data class E2eDeviceResponse(
    val token: String? = null,
    val pid: String? = null,
    val blob: String? = null,
    val events: List<E2eEvent> = emptyList(),
    val error: String? = null,
)
