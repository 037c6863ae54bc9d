/*
 * Result of verifyDoseItem: Success carries the medication name, updated stock, days left and
 * refill flag, and Error carries a message.
 */
package com.example.data.repository

sealed class BarcodeVerificationResult {
    data class Success(
        val medicationName: String,
        val remainingPills: Int,
        val remainingDays: Int,
        val refillAlertTriggered: Boolean
    ) : BarcodeVerificationResult()

    data class Error(val message: String) : BarcodeVerificationResult()
}
