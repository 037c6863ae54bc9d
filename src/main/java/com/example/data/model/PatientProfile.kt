package com.example.data.model

data class PatientProfile(
    val id: String,
    val name: String,
    val age: Int, // e.g., 78
    val relation: String, // e.g., "ბებია", "მამა", "დეიდა"
    val primaryCaregiverName: String,
    val emergencyPhone: String,
    val pairingCode: String, // e.g., "PILS-911"
    val chronicConditions: List<String> = listOf("არტერიული ჰიპერტენზია", "გულის იშემიური დაავადება"),
    val avatarResName: String = "avatar_neli_grandma", // avatar resource name
    val monthlyPriceUsd: Double = 9.99 // monthly subscription price
)
