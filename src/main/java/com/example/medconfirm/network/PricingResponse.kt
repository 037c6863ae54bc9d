/*
 * Four per-patient price tiers; any tier missing from the reply stays null.
 */
package com.example.medconfirm.network

data class PricingResponse(
    val basePatientPrice:       Double? = null,
    val secondPatientPrice:     Double? = null,
    val thirdPatientPrice:      Double? = null,
    val additionalPatientPrice: Double? = null
)
