/*
 * Reports whether a put succeeded, defaulting to failure with no error message.
 */
package com.example.medconfirm.network

data class SyncPutResponse(
    val success: Boolean = false,
    val error: String? = null,
)
