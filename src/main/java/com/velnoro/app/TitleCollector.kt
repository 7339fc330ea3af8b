/*
 * Applies each non-null emitted title as the library query, posts it as a notice, then flushes app
 * events.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.library.LibraryStateHolder
import com.velnoro.mobile.ui.shell.host.NoticeBus
import kotlinx.coroutines.flow.FlowCollector

class TitleCollector(
    private val libraryState: LibraryStateHolder,
    private val noticeBus: NoticeBus,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null emissions are ignored entirely.
        if (value == null) return
        libraryState.setQuery(value)
        noticeBus.postNotice(value)
        AppContainer.instance.appEvents().flush()
    }
}
