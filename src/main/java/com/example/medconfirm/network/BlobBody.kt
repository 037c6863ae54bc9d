/*
 * Request body that wraps one encrypted blob string for the E2E PUT calls.
 */
package com.example.medconfirm.network

data class BlobBody(val blob: String)
