/*
 * Stateless singleton suspend function that turns a presented library track into a paging row
 * through libraryPagingTrack.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.presentation.PresentedLibraryTrack

internal object LibraryPagingTrackMapper : suspend (PresentedLibraryTrack) -> LibraryPagingTrack {

    override suspend fun invoke(item: PresentedLibraryTrack): LibraryPagingTrack =
        libraryPagingTrack(item)
}
