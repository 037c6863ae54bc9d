/*
 * Pairs a push token with error text; both default to null.
 */
package com.example.medconfirm.network

data class PushTokenBody(
    val token:   String? = null,
    val error:   String? = null
)
