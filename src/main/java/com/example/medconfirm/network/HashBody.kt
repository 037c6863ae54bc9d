package com.example.medconfirm.network

/** sha256 hex of a fresh pairing token. */
data class HashBody(val hash: String)
