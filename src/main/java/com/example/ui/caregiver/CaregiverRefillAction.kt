/*
 * A click action that passes the medication's id and a fixed count of 30 to the refill callback.
 */
package com.example.ui.caregiver

import com.example.data.model.Medication

class CaregiverRefillAction(
    private val onRefillPills: (String, Int) -> Unit,
    private val med: Medication
) : () -> Unit {
    override fun invoke() {
        onRefillPills(med.id, 30)
    }
}
