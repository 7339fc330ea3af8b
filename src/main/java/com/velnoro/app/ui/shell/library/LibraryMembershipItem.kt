package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.Tag

/** A tag in the library membership list, with its check state and whether it can be toggled. */
private data class LibraryMembershipItem(
    val tag: Tag,
    val checked: Boolean,
    val indeterminate: Boolean,
    val canToggle: Boolean,
)
