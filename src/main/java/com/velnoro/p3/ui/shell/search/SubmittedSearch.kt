package com.velnoro.p3.ui.shell.search

import com.velnoro.p3.ui.screens.preview.SearchState

/**
 * A submitted search query together with the search state captured when it was submitted.
 */
data class SubmittedSearch(
    /** The submitted query text. */
    val query: String,

    /** Search state captured at submission. */
    val stateAtSubmit: SearchState,
)
