/*
 * Models the extraction states: idle, loading with a message, candidates found, or failed with a
 * message.
 */
package com.example.ui

import com.example.ocr.RxCandidate

sealed class AiExtractionUiState {
    object Idle : AiExtractionUiState()
    data class Loading(val message: String) : AiExtractionUiState()
    data class Found(val items: List<RxCandidate>) : AiExtractionUiState()
    data class Failed(val message: String) : AiExtractionUiState()
}
