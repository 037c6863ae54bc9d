/*
 * Holds an account blob string with an optional updatedAt that defaults to null.
 */
package com.example.medconfirm.network

data class E2eAccount(val blob: String, val updatedAt: String? = null)
