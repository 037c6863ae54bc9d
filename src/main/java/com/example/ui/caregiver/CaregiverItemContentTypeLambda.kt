/*
 * Maps a list index to a content type by applying the wrapped selector to that item.
 */
package com.example.ui.caregiver

class CaregiverItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
