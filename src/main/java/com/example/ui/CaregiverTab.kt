/*
 * Enumerates the caregiver tabs, each holding the label string passed to its constructor.
 */
package com.example.ui

enum class CaregiverTab(val label: String) {
    DASHBOARD(""), DATA_ENTRY(""), AI_SCANNER("რეცეპტის სკანერი"), CO_CARING(""), SUBSCRIPTION(""),
    ADMIN("👑 ადმინი")
}
