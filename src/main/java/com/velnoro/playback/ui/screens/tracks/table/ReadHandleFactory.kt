/*
 * Builds a Loadable of Track2 with no content: one empty PagingData, no errors, a zero count and a
 * null total, made fresh on each placeholder call.
 */
package com.velnoro.playback.ui.screens.tracks.table

import androidx.paging.PagingData
import androidx.paging.PagingSource
import com.velnoro.p3.domain.core.Loadable
import com.velnoro.p3.domain.core.Track2
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow

object ReadHandleFactory {
    fun placeholder(): Loadable<Track2> = buildLoadable()
}

private fun buildLoadable(): Loadable<Track2> =
    Loadable(
        pagedSource = flow { emit(PagingData.empty<Track2>()) },
        currentPagingSource = ::emptyPagingSource,
        errors = emptyFlow(),
        count = ::zeroCount,
        totalCount = MutableStateFlow(null)
    )

/**
 * Passed by reference, so the current paging source always reads as null.
 */
private fun emptyPagingSource(): PagingSource<Any, Track2>? =
    null

private fun zeroCount(): Long =
    0L
