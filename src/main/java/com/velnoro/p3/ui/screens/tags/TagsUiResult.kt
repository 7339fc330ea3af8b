package com.velnoro.p3.ui.screens.tags

/**
 * Represents the result states of the tags screen.
 */
sealed interface TagsUiResult {
    /**
     * Represents state where an error has occurred.
     *
     * @property message a message indicating why the error has occurred
     */
    data class Error(val message: String): TagsUiResult
}
