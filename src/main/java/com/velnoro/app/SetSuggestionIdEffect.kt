package com.velnoro.app

import androidx.compose.runtime.MutableState
import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.CoroutineScope

// Stores the id of the source being synced, or null when there is none.
internal fun SetSuggestionIdEffect(
    syncState: SyncState?,
    selectedSourceId: MutableState<Long?>
): suspend CoroutineScope.() -> Unit = {
    selectedSourceId.value = syncState?.source?.id
}
