/*
 * Computes tiered monthly subscription totals from a patient count: the first three patients each
 * have their own price, and every further patient costs the additional price. The four price
 * fields start at the constants and can be replaced together by updatePricing, and all three
 * calculating methods read them at call time.
 */
package com.example.data.model

object MultiObjectPricing {
    const val BASE_PATIENT_PRICE = 4.99
    const val SECOND_PATIENT_PRICE = 3.99
    const val THIRD_PATIENT_PRICE = 2.99
    const val ADDITIONAL_PATIENT_PRICE = 2.99

    // Prices adjustable at runtime
    var basePrice: Double = BASE_PATIENT_PRICE
    var secondPatientPrice: Double = SECOND_PATIENT_PRICE
    var thirdPatientPrice: Double = THIRD_PATIENT_PRICE
    var additionalPatientPrice: Double = ADDITIONAL_PATIENT_PRICE

    fun updatePricing(base: Double, second: Double, third: Double, additional: Double) {
        basePrice = base
        secondPatientPrice = second
        thirdPatientPrice = third
        additionalPatientPrice = additional
    }

    /**
     * Calculates total monthly subscription pricing based on registered profile quantities.
     */
    fun calculateTotalMonthly(patientCount: Int): Double {
        if (patientCount <= 0) return 0.0
        if (patientCount == 1) return basePrice
        if (patientCount == 2) return basePrice + secondPatientPrice
        if (patientCount == 3) return basePrice + secondPatientPrice + thirdPatientPrice
        
        // 4 or more patients
        val baseTotal = basePrice + secondPatientPrice + thirdPatientPrice
        // With default prices, 5 patients gives 2 extras: 4.99 + 3.99 + 2.99 + 2 × 2.99 = 17.95.
        val extraCount = patientCount - 3
        return baseTotal + (extraCount * additionalPatientPrice)
    }

    /**
     * Determines the additional cost of adding the next profile.
     */
    fun getNextPatientCost(currentCount: Int): Double {
        // Takes the count before adding, so 0 yields the base price, while 3 or more, and negative
        // counts, get the additional price.
        return when (currentCount) {
            0 -> basePrice
            1 -> secondPatientPrice
            2 -> thirdPatientPrice
            else -> additionalPatientPrice
        }
    }

    /**
     * The index is 1-based, unlike getNextPatientCost, and 0 or negative indexes fall into the
     * additional-price label.
     */
    fun getCostLabelForIndex(index: Int): String {
        return when (index) {
            1 -> "1-ლი ადამიანი: $basePrice ₾"
            2 -> "მე-2 ადამიანი: +$secondPatientPrice ₾"
            3 -> "მე-3 ადამიანი: +$thirdPatientPrice ₾"
            else -> "მე-$index ადამიანი: +$additionalPatientPrice ₾"
        }
    }
}
