/*
 * Defines the two subscription tiers. Each tier pairs a numeric GEL price with a preformatted
 * price string, and the two values must be kept in step.
 */
package com.example.data.model

enum class SubscriptionTier(val title: String, val basePriceGel: Double, val priceGeorgian: String, val billingPeriod: String) {
    FREE("უფასო ვერსია", 0.0, "0 ₾ / თვე", "ყოველთვიური"),
    PREMIUM_CARE("ნუნუ Pro (1 ადამიანი)", 4.99, "4.99 ₾ / თვე", "ყოველთვიური")
}
