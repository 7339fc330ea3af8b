package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.sync.review.ReviewChange
import kotlinx.coroutines.flow.FlowCollector

/** Collects review items and, when asked, also hands each one to the opener. */
internal class ReviewItemCollector(
    private val items: MutableList<ReviewChange>,
    private val addToTargets: Boolean,
    private val opener: ChangeReviewOpener,
    private val source: Source,
    private val index: Int
) : FlowCollector<ReviewChange> {
    /**
     * Every item is kept in items; the opener also gets it, mirrored at this source's index, only
     * when addToTargets is set.
     */
    override suspend fun emit(value: ReviewChange) { items.add(value); if (addToTargets) opener.addChange(source, value, index, mirror = true) }
}
