/*
 * Describes an available app update: version name, numeric code, download URL and notes.
 */
package com.example.ui

data class AppUpdate(
    val versionName: String,
    val versionCode: Long,
    val url: String,
    val notes: String,
)
