/*
 * Lists the ways a dose can be verified, each with a display title, icon and description; only
 * BARCODE exists.
 */
package com.example.data.model

enum class VerificationType(
    val georgianTitle: String,
    val iconEmoji: String,
    val description: String
) {
    BARCODE(
        georgianTitle = "კოლოფის ბარკოდი",
        iconEmoji = "🏷️",
        description = "EAN-13 შტრიხკოდის დასკანირება"
    )
}
