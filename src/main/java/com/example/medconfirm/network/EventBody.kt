/*
 * Event payload of just an id and blob, without the pid or seq that E2eEvent carries.
 */
package com.example.medconfirm.network

data class EventBody(val id: String, val blob: String)
