/*
 * Master-key status: ready, recovery text to show, or recovery key needed.
 */
package com.example.data.repository

enum class KeyState { READY, SHOW_RECOVERY, NEED_RECOVERY }
