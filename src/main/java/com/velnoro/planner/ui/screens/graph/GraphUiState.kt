package com.velnoro.planner.ui.screens.graph

/**
 * Sealed class representing the current state of the Graph Visualization Engine.
 */
sealed class GraphUiState {
    /**
     * Holds no data. It is compared by identity.
     */
    object LoadingState : GraphUiState()

    // Streaming state
    data class Streaming(
        val progress: Float
    ) : GraphUiState()

    /**
     * A terminal state without data. It is separate from Streaming, whose progress is a Float.
     */
    object CompleteState : GraphUiState()

    // Error state
    data class Error(
        val message: String
    ) : GraphUiState()

}
