/*
 * Sign-up payload with three required fields; callers may omit inviteCode.
 */
package com.example.medconfirm.network

data class RegisterRequest(val email: String, val password: String, val fullName: String, val inviteCode: String = "")
