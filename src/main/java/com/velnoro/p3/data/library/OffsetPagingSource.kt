package com.velnoro.p3.data.library

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.velnoro.p3.domain.core.Loadable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import java.util.concurrent.atomic.AtomicLong

/**
 * Pages of rows by offset: [load] reads [limit] rows from [offset] and fails with Left's cause.
 * The key is the offset, as Loadable's sources take any key.
 */
class OffsetPagingSource<T : Any>(
    private val load: suspend (offset: Int, limit: Int) -> Result<List<T>>,
    private val onLoaded: (Int) -> Unit = {},
    private val onError: (Throwable) -> Unit = {},
) : PagingSource<Any, T>() {
    override suspend fun load(params: LoadParams<Any>): LoadResult<Any, T> {
        val key = params.key as? Int ?: 0
        val offset = if (params is LoadParams.Prepend) (key - params.loadSize).coerceAtLeast(0) else key
        val limit = if (params is LoadParams.Prepend) key - offset else params.loadSize
        return load(offset, limit).fold(
            onSuccess = { rows ->
                onLoaded(offset + rows.size)
                LoadResult.Page(
                    data = rows,
                    prevKey = if (offset == 0) null else offset,
                    nextKey = if (rows.size < limit) null else offset + rows.size,
                )
            },
            onFailure = { error ->
                onError(error)
                LoadResult.Error(error)
            },
        )
    }

    /** Reloads around the row in view. */
    override fun getRefreshKey(state: PagingState<Any, T>): Any? =
        state.anchorPosition?.let { anchor ->
            val start = state.pages.firstOrNull()?.prevKey as? Int ?: 0
            (start + anchor - state.config.pageSize / 2).coerceAtLeast(0)
        }

    companion object {
        const val PAGE_SIZE = 100

        /**
         * A [Loadable] over [load]: its pages, the source in use, load errors, the rows loaded so
         * far, and [totalCount] and [stats] as the caller works them out ([onReload] runs as the
         * pages are read anew after an invalidation).
         */
        fun <T : Any> loadable(
            totalCount: MutableStateFlow<Long?>,
            stats: Flow<com.velnoro.p3.domain.core.PagingStats?> = flowOf(null),
            onReload: () -> Unit = {},
            load: suspend (offset: Int, limit: Int) -> Result<List<T>>,
        ): Loadable<T> {
            var current: PagingSource<Any, T>? = null
            val loaded = AtomicLong(0)
            val errors = MutableSharedFlow<Throwable>(extraBufferCapacity = 8)
            val pager = Pager(PagingConfig(pageSize = PAGE_SIZE, enablePlaceholders = false)) {
                if (current != null) onReload()
                OffsetPagingSource(load, { count -> loaded.accumulateAndGet(count.toLong(), ::maxOf) }, { errors.tryEmit(it) })
                    .also { current = it }
            }
            return Loadable(
                pagedSource = pager.flow,
                currentPagingSource = { current },
                errors = errors,
                count = loaded::get,
                totalCount = totalCount,
                stats = stats,
            )
        }
    }
}
