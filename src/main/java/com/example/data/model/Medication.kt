package com.example.data.model

data class Medication(
    val id: String,
    val name: String,
    val dosage: String, // e.g., "650mg", "10ml", "1 ტაბლეტი"
    val barcode: String,
    val instructions: String, // e.g., "მიიღეთ საკვებთან ერთად", "არ შეერიოთ ალკოჰოლს"
    val courseType: CourseType,
    val totalPills: Int, // Current amount inventory available
    val pillsPerDose: Int = 1, // How many pills per dose
    val scheduledTimes: List<String>, // List of formatted times e.g., ["08:00", "14:00", "20:00"]
    val refillThresholdDays: Int = 3, // Notify when under this amount of days
    val notes: String = "",
    val colorTagHex: Long = 0xFF00668B, // ARGB color tag
    val patientId: String = "" // Assigned family member profile ID
) {
    /**
     * Computes consumption density (how many daily doses happen)
     */
    fun getDailyDosesCount(): Int = scheduledTimes.size.coerceAtLeast(1)

    /**
     * Compute daily pills required for a patient.
     */
    fun getDailyPillsNeeded(): Int = getDailyDosesCount() * pillsPerDose

    /**
     * Calculate estimated days until pills run out
     */
    fun getRemainingDays(): Int {
        val daily = getDailyPillsNeeded()
        // Dose count is at least 1, so this is zero or less only when pillsPerDose is; returning 0
        // avoids dividing by zero.
        if (daily <= 0) return 0
        // Integer division rounds down: 20 pills at 3 doses of 2 gives 6 daily, so 3 days, which
        // meets the default threshold and flags a refill.
        return totalPills / daily
    }

    /**
     * Checks if we need to suggest a refill
     */
    fun isRefillNeeded(): Boolean = getRemainingDays() <= refillThresholdDays
}
