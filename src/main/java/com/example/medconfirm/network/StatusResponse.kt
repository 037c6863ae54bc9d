package com.example.medconfirm.network

import com.squareup.moshi.Json

data class StatusResponse(
    @Json(name = "hasData")  val hasData:    Boolean? = null,
    @Json(name = "has_data") val hasDataAlt: Boolean? = null
) {
    val resolvedHasData: Boolean get() = hasData ?: hasDataAlt ?: false
}
