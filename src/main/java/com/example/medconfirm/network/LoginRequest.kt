package com.example.medconfirm.network

data class LoginRequest(val email: String, val password: String)
