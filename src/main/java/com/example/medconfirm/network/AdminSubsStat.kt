/*
 * Active subscription count and monthly revenue inside the admin overview.
 */
package com.example.medconfirm.network

data class AdminSubsStat(val active: Int = 0, val monthlyRevenueGel: Double = 0.0)
