/*
 * Lists the two app modes, elderly and caregiver, which carry no data.
 */
package com.example.ui

enum class AppMode { ELDERLY, CAREGIVER }
