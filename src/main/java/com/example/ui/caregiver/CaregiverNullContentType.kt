/*
 * A content-type selector that returns null for any item, so every item shares one type.
 */
package com.example.ui.caregiver

object CaregiverNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
