package com.example.medconfirm.network

data class ResetCodeRequest(val email: String)
