/*
 * One row of the admin user list from api/admin/users.
 */
package com.example.medconfirm.network

data class AdminUserRow(
    val ref: String = "",
    val email: String = "",
    val role: String = "",
    val hasData: Boolean = false,
    val createdAt: String? = null,
)
