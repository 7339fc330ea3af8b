package com.velnoro.app.ui.shell.compact.explore

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The header over a library source in the phone shell: the title of the page it returns to (tapping it goes
 * back to the source's root), the source's location, and what the shell binds once the page is shown: the
 * source's id when it can be edited, its selection and the actions on it, and its filters.
 */
@Stable
class ExploreHeader(
    val title: String,
    val onTitleClick: () -> Unit,
    val subtitle: String?,
) {
    var editableId by mutableStateOf<String?>(null)
    var selection by mutableStateOf<Any?>(null)
    var onSelectionAction by mutableStateOf<(Any) -> Unit>({})
    var filters by mutableStateOf<List<String>>(emptyList())
}
