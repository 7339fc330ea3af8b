/*
 * Holds a tag repository, a filter repository and a filter state holder passed through its
 * constructor, with an empty companion object.
 */
package com.velnoro.p3.wiring

import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.filtering.FilterRepository
import com.velnoro.p3.ui.filterstate.FilterStateHolder

class FilterBinding(
    private val preferences: TagRepository,
    private val filterRepository: FilterRepository,
    private val theme: FilterStateHolder,
) {
    companion object
}
