/*
 * A click action that scans the dose events in list order and takes the first one whose
 * medicationId matches this medication. It triggers the alarm test with that event's id, and it
 * does nothing when no event matches.
 */
package com.example.ui.caregiver

import com.example.data.model.DoseEvent
import com.example.data.model.Medication

class CaregiverTestAlarmAction(
    private val doseEvents: List<DoseEvent>,
    private val onTriggerAlarmTest: (String) -> Unit,
    private val med: Medication
) : () -> Unit {
    override fun invoke() {
        // Find the first dose event for this medication
        val dose = doseEvents.firstOrNull { it.medicationId == med.id }
        if (dose != null) {
            onTriggerAlarmTest(dose.id)
        }
    }
}
