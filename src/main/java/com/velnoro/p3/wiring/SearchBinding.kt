/*
 * Holds a tag repository, a FilterBinding, a filter state holder, the PlayerViewModel and a search
 * service, all passed through its constructor.
 */
package com.velnoro.p3.wiring

import com.velnoro.app.PlayerViewModel
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.ui.filterstate.FilterStateHolder
import com.velnoro.p3.platform.search.SearchService
import kotlin.time.Duration.Companion.seconds

class SearchBinding(
    private val preferences: TagRepository,
    private val filterBinding: FilterBinding,
    private val theme: FilterStateHolder,
    private val services: PlayerViewModel,
    private val searchEngine: SearchService,
) {
    companion object {
        /**
         * Fixed twelve-second Duration, private to the companion and shared by all instances.
         */
        private val searchDelay = 12.seconds

    }
}
