/*
 * Models one scheduled dose whose mutable status and timestamps callers update in place, and
 * measures escalation from alarmStartTimeMs.
 */
package com.example.data.model

data class DoseEvent(
    val id: String,
    val medicationId: String,
    val medicationName: String,
    val dosage: String,
    val barcode: String,
    val scheduledTime: String,
    val instructions: String,
    var status: DoseStatus = DoseStatus.PENDING,
    var alarmStartTimeMs: Long? = null, // Trigger time timestamp
    var confirmedTimeMs: Long? = null,
    var escalatedTimeMs: Long? = null
) {
    // Escalation window duration: 15 minutes
    companion object {
        const val ESCALATION_WINDOW_MINUTES = 15
        const val ESCALATION_WINDOW_MILLIS = ESCALATION_WINDOW_MINUTES * 60 * 1000L
    }
    
    /**
     * Returns whole seconds left before escalation, never below zero; e.g. an alarm at 0 ms with
     * now at 60000 ms gives 840. With no alarm start, it returns the full 900.
     */
    fun getRemainingSeconds(currentTimeMs: Long = System.currentTimeMillis()): Int {
        return alarmStartTimeMs?.let { start ->
            val elapsed = currentTimeMs - start
            val remainingMs = ESCALATION_WINDOW_MILLIS - elapsed
            (remainingMs / 1000).coerceAtLeast(0).toInt()
        } ?: ESCALATION_WINDOW_MINUTES * 60
    }
    
    /**
     * True once 900000 ms have passed since the alarm started; a dose that never alarmed never
     * expires.
     */
    fun isEscalationExpired(currentTimeMs: Long = System.currentTimeMillis()): Boolean {
        return alarmStartTimeMs?.let { start ->
            val elapsed = currentTimeMs - start
            elapsed >= ESCALATION_WINDOW_MILLIS
        } ?: false
    }
}
