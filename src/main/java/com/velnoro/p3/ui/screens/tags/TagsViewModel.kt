package com.velnoro.p3.ui.screens.tags

import com.velnoro.app.PlayerViewModel
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.domain.core.Settings
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.ui.menus.TagMenuController
import com.velnoro.p3.ui.components.tagdetails.TagDetailsStateHolder
import com.velnoro.p3.ui.filterstate.FilterStateHolder
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the dependencies used by the tags screen.
 */
class TagsViewModel(
    private val tagRepository: TagRepository,
    private val settings: Settings,
    private val scope: CoroutineScope,
    private val analytics: AnalyticsTracker,
    private val navigator: PlayerViewModel,
    private val dispatcher: FilterStateHolder,
    private val tagFilter: TagListViewModel,
    private val componentState: TagDetailsStateHolder,
    private val menuState: TagMenuController,
) {
    /**
     * Holder wrapping the TagRepository
     */
    private val tagRepositoryHolder: TagRepositoryHolder =
        TagRepositoryHolder(tagRepository = tagRepository)
}
