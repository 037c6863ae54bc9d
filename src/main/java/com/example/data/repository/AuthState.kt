/*
 * Sign-in state of the repository, UNAUTHENTICATED until a sign-in path succeeds.
 */
package com.example.data.repository

enum class AuthState { UNAUTHENTICATED, AUTHENTICATED }
