/*
 * Count of pending support items inside the admin overview response.
 */
package com.example.medconfirm.network

data class AdminSupportStat(val pending: Int = 0)
