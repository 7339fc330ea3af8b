package com.velnoro.app.ui.screens.sources.musicservers

import com.velnoro.p3.domain.core.Source

/** State for confirming an action on the whole library of [source]. */
data class WholeLibraryConfirmation(
    val source: Source.OpenSubsonic,
    val trackCount: Int?,
)
