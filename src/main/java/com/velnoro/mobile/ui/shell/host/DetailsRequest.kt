package com.velnoro.mobile.ui.shell.host

/** Which details to show: a library item or the sync view. */
sealed interface DetailsRequest {
    /**
     * Selects the sync view, which needs no item id.
     */
    data object ShowSync : DetailsRequest
    data class ShowLibraryItem(val itemId: String) : DetailsRequest
}
