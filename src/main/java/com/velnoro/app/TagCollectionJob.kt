/*
 * Reacts to tag events from the combine view model by selecting that tag's scope in the library
 * and posting a notice. Both steps use the same tagKey value for the tag.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.dialogs.tagKey
import com.velnoro.app.ui.shell.library.LibraryStateHolder
import com.velnoro.mobile.ui.shell.host.NoticeBus
import com.velnoro.p3.domain.core.Tag
import com.velnoro.trackmatch.ui.shell.combine.CombineViewModel
import kotlinx.coroutines.CoroutineScope

internal class TagCollectionJob(
    private val combine: CombineViewModel,
    private val library: LibraryStateHolder,
    private val notices: NoticeBus,
) {
    suspend fun launch(scope: CoroutineScope) {
        // Returns only when the tag event flow completes; for each tag, the library selection
        // happens before the notice.
        combine.tagEvents.collect { tag: Tag ->
            library.selectScope(tagKey(tag))
            notices.postNotice(tagKey(tag))
        }
    }
}
