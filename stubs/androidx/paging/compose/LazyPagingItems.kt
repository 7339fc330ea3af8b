/*
 * Stand-in for androidx.paging:paging-compose, which is not served for desktop under Maven: LazyPagingItems and
 * collectAsLazyPagingItems with the members this program calls, built on paging-common's PagingDataPresenter.
 */
package androidx.paging.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.paging.CombinedLoadStates
import androidx.paging.ItemSnapshotList
import androidx.paging.LoadState
import androidx.paging.LoadStates
import androidx.paging.PagingData
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.withContext

/** The items of a [Flow] of [PagingData], as Compose state: reading an item asks for the pages around it. */
class LazyPagingItems<T : Any> internal constructor(private val flow: Flow<PagingData<T>>) {
    private val presenter = object : PagingDataPresenter<T>(EmptyCoroutineContext) {
        override suspend fun presentPagingDataEvent(event: PagingDataEvent<T>) {
            itemSnapshotList = snapshot()
        }
    }

    /** The items loaded so far, with the counts of placeholders before and after them. */
    var itemSnapshotList: ItemSnapshotList<T> by mutableStateOf(presenter.snapshot())
        private set

    /** All items, placeholders included. */
    val itemCount: Int get() = itemSnapshotList.size

    var loadState: CombinedLoadStates by mutableStateOf(presenter.loadStateFlow.value ?: notLoading)
        private set

    /**
     * The item at [index] (null while it is a placeholder); the access tells paging where the reader
     * is. A row of a list that has just shrunk can still be read once at an index the list no longer
     * holds: it reads as not loaded. Under an unconfined dispatcher (Compose's UI tests) paging can
     * present the shorter list on another thread between the size check and the access.
     */
    operator fun get(index: Int): T? {
        if (index < presenter.size) try { presenter[index] } catch (_: IndexOutOfBoundsException) {}
        return itemSnapshotList.getOrNull(index)
    }

    /** The item at [index] without telling paging of the access. */
    fun peek(index: Int): T? = itemSnapshotList.getOrNull(index)

    /** Retries the loads that failed. */
    fun retry() = presenter.retry()

    internal suspend fun collectPagingData() = flow.collectLatest { presenter.collectFrom(it) }

    internal suspend fun collectLoadState() = presenter.loadStateFlow.filterNotNull().collect { loadState = it }

    private companion object {
        // Until the first load state comes the refresh counts as loading, as paging-compose's own LazyPagingItems has it
        // (an empty list read before then is not yet known to be empty).
        val idle = LoadStates(LoadState.Loading, LoadState.NotLoading(false), LoadState.NotLoading(false))
        val notLoading = CombinedLoadStates(idle.refresh, idle.prepend, idle.append, idle)
    }
}

/** Collects this flow of [PagingData] into [LazyPagingItems] for as long as the caller stays in composition. */
@Composable
fun <T : Any> Flow<PagingData<T>>.collectAsLazyPagingItems(
    context: CoroutineContext = EmptyCoroutineContext,
): LazyPagingItems<T> {
    val items = remember(this) { LazyPagingItems(this) }
    LaunchedEffect(items) { withContext(context) { items.collectPagingData() } }
    LaunchedEffect(items) { withContext(context) { items.collectLoadState() } }
    return items
}
