/*
 * Password-reset payload of email, code and new password, all required and non-null.
 */
package com.example.medconfirm.network

data class ResetRequest(val email: String, val code: String, val newPassword: String)
