/*
 * Total users and those with data, for the admin overview.
 */
package com.example.medconfirm.network

data class AdminUsersStat(val total: Int = 0, val withData: Int = 0)
