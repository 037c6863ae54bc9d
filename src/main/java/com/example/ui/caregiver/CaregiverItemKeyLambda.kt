/*
 * Maps a list index to a key by applying the wrapped selector to that item.
 */
package com.example.ui.caregiver

class CaregiverItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
