/*
 * Enumerates the four user roles, each with a Georgian title and subtitle; UserAccount.isAdmin
 * tests for ADMIN.
 */
package com.example.data.model

enum class UserRole(val georgianTitle: String, val subtitle: String) {
    ADMIN("სისტემის ადმინისტრატორი", "მომხმარებლების მართვა, საერთო მიმოხილვა და სისტემის მონიტორინგი"),
    CAREGIVER("მზრუნველი", "მარაგების მართვა, მზრუნველის შეტყობინებები, რეცეპტის სკანერი"),
    ELDERLY("წამლის მიმღები ადამიანი", "მარტივი სიგნალი, დიდი ღილაკები, ბარკოდის სკანირება"),
    DOCTOR("მკურნალი ექიმი", "დანიშნულების გადამოწმება და სამედიცინო მეთვალყურეობა")
}
