/*
 * Hands a Tag to the view model's prepareDelete and returns its Boolean result unchanged.
 */
package com.velnoro.p3.di

import com.velnoro.p3.domain.core.Tag
import com.velnoro.playlist.ui.shell.sharedplaylist.SharedPlaylistDialogViewModel

internal class PrepareDeleteRef(private val vm: SharedPlaylistDialogViewModel) {
    suspend operator fun invoke(tag: Tag): Boolean = vm.prepareDelete(tag)
}
