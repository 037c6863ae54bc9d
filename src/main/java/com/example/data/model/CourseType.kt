/*
 * Labels each medication course as chronic or temporary, with a display string.
 */
package com.example.data.model

enum class CourseType(val georgianLabel: String) {
    CHRONIC("ქრონიკული (მუდმივი)"),
    TEMPORARY("დროებითი (კურსი)")
}
