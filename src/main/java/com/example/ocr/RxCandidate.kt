package com.example.ocr

/**
 * A medicine read from a prescription. [times] gives default dose times
 * for the number of doses per day.
 */
data class RxCandidate(
    val name: String,
    val dosage: String,
    val perDay: Int?,
) {
    /**
     * Any perDay other than 2, 3 or 4, including null, gives one 08:00 dose.
     */
    val times: List<String>
        get() = when (perDay) {
            2 -> listOf("08:00", "19:00")
            3 -> listOf("08:00", "13:00", "19:00")
            4 -> listOf("08:00", "13:00", "19:00", "22:00")
            else -> listOf("08:00")
        }
}
