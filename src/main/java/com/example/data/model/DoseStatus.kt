/*
 * Lists the lifecycle states of a dose, each with a display label.
 */
package com.example.data.model

enum class DoseStatus(val georgianLabel: String) {
    PENDING("მოლოდინში"),
    ALARMING("რეკავს!"),
    CONFIRMED_TAKEN("მიღებულია"),
    ESCALATED("დაგვიანებული!"),
    MISSED("გამოტოვებული")
}
