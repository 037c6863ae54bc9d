/*
 * Fetches live per-patient prices and hands them to MultiObjectPricing, keeping the current value
 * for any price the server omits.
 */
package com.example.data.repository

import com.example.data.model.MultiObjectPricing
import com.example.medconfirm.network.RetrofitClient

suspend fun MedConfirmRepository.refreshPricing() {
    try {
        // A null body returns with nothing changed, and any thrown error is swallowed, so prices
        // stay as they were.
        val live = RetrofitClient.apiService.pricing().body() ?: return
        MultiObjectPricing.updatePricing(
            live.basePatientPrice ?: MultiObjectPricing.basePrice,
            live.secondPatientPrice ?: MultiObjectPricing.secondPatientPrice,
            live.thirdPatientPrice ?: MultiObjectPricing.thirdPatientPrice,
            live.additionalPatientPrice ?: MultiObjectPricing.additionalPatientPrice
        )
    } catch (e: Exception) {
        // Keep the current pricing
    }
}
