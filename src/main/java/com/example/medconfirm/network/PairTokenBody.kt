package com.example.medconfirm.network

/** The raw setup or pairing token; the server compares its sha256 hex. */
data class PairTokenBody(val token: String)
