/*
 * Holds one plan feature's display text and which tiers include it; premium inclusion defaults to
 * true.
 */
package com.example.data.model

data class PlanFeature(
    val name: String,
    val description: String,
    val isIncludedInFree: Boolean,
    val isIncludedInPremium: Boolean = true
)
