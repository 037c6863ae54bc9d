/*
 * Parsed login reply, where absent keys stay null and the getters below merge the paired camelCase
 * and snake_case keys.
 */
package com.example.medconfirm.network

import com.squareup.moshi.Json

data class LoginResponse(
    val role:            String? = null,
    val email:           String? = null,
    @Json(name = "fullName")  val fullName:    String? = null,
    @Json(name = "full_name") val fullNameAlt: String? = null,
    val error:           String? = null,
    val token: String? = null,
    @Json(name = "hasData")  val hasData:    Boolean? = null,
    @Json(name = "has_data") val hasDataAlt: Boolean? = null
) {
    /**
     * The camelCase key wins; if both forms are null, a fixed placeholder name is returned.
     */
    val resolvedFullName: String get() = fullName ?: fullNameAlt ?: "მომხმარებელი"
    /**
     * Missing in both forms counts as false.
     */
    val resolvedHasData:  Boolean get() = hasData  ?: hasDataAlt ?: false
}
