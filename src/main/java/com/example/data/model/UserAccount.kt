/*
 * Describes one user account with identity, role and contact fields, and defaults for the rest.
 * isAdmin is derived from role.
 */
package com.example.data.model

data class UserAccount(
    val id: String,
    val fullName: String,
    val role: UserRole,
    val phone: String,
    val email: String = "",
    val activePatientId: String = "patient_1",
    val linkedCaregiverPhone: String = "",
    val registeredAt: String = "2026-05-10",
    val supabaseSynced: Boolean = true,
    val isVerified: Boolean = true
) {
    /**
     * It is computed on each read, so it always matches role, and it is not part of equals,
     * hashCode or copy.
     */
    val isAdmin: Boolean
        get() = role == UserRole.ADMIN
}
