/*
 * Response model for api/admin/overview, grouping user, subscription and support statistics.
 */
package com.example.medconfirm.network

data class AdminOverview(
    val users: AdminUsersStat = AdminUsersStat(),
    val subscriptions: AdminSubsStat = AdminSubsStat(),
    val support: AdminSupportStat = AdminSupportStat(),
    val paymentsDemo: Boolean = true,
)
