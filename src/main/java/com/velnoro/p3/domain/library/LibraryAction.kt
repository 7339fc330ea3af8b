package com.velnoro.p3.domain.library

/** A library action as menus offer it: the same thing as [TrackLibraryActionOption]. */
typealias LibraryAction = TrackLibraryActionOption
