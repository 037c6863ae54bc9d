/*
 * Enumerates relationship kinds, each with a Georgian label string; OTHER is the catch-all for any
 * relation not listed.
 */
package com.example.data.model

enum class RelationshipType(val georgianLabel: String) {
    MOTHER("დედა"),
    FATHER("მამა"),
    GRANDMOTHER("ბებია"),
    GRANDFATHER("ბაბუა / პაპა"),
    SISTER("და"),
    BROTHER("ძმა"),
    /**
     * The in-law kinds are split by a _HUSBAND or _WIFE suffix, and each has its own label.
     */
    MOTHER_IN_LAW_HUSBAND("დედამთილი"),
    FATHER_IN_LAW_HUSBAND("მამამთილი"),
    MOTHER_IN_LAW_WIFE("სიდედრი"),
    FATHER_IN_LAW_WIFE("სიმამრი"),
    OTHER("სხვა ნათესავი")
}
