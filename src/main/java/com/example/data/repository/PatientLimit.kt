/*
 * Package-level constant giving the per-account patient limit of one.
 */
package com.example.data.repository

const val MAX_PATIENTS = 1
