package com.example.data.repository

import com.example.data.model.UserAccount
import com.example.data.model.UserRole
import com.example.medconfirm.network.AdminOverview
import com.example.medconfirm.network.RetrofitClient

/** Admin tab: the server's overview, and its users into registeredUsers. Null when refused. */
suspend fun MedConfirmRepository.loadAdminData(): AdminOverview? {
    return try {
        val overview = RetrofitClient.apiService.adminOverview()
        val users = RetrofitClient.apiService.adminUsers()
        if (!overview.isSuccessful || !users.isSuccessful) {
            _latestToastMessage.value = "ადმინისტრატორის მონაცემები ვერ ჩაიტვირთა"
            return null
        }
        _registeredUsers.value = users.body().orEmpty().map {
            UserAccount(
                id = it.ref, fullName = it.email,
                role = if (it.role == "ADMIN") UserRole.ADMIN else UserRole.CAREGIVER,
                phone = "", email = it.email, registeredAt = it.createdAt ?: "", supabaseSynced = it.hasData
            )
        }
        overview.body()
    } catch (e: Exception) {
        _latestToastMessage.value = networkMessage(e)
        null
    }
}
