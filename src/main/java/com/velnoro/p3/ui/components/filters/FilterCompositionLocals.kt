/*
 * Declares composition locals that carry filter data and callbacks down the UI tree. Each default
 * applies only where no provider sets the local, and the callback and flow-provider locals default
 * to null.
 */
package com.velnoro.p3.ui.components.filters

import androidx.compose.runtime.compositionLocalOf
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.SavedFilter
import kotlinx.coroutines.flow.StateFlow

private val LocalTags = compositionLocalOf { emptyList<Tag>() }
private val LocalComments = compositionLocalOf { MusicSources.sources }
private val LocalFilters = compositionLocalOf { emptyList<SavedFilter>() }
private val LocalOnAdd = compositionLocalOf<(() -> Unit)?> { null }
val LocalOnRemove = compositionLocalOf<(() -> Unit)?> { null }
val LocalOnToggle = compositionLocalOf<(() -> Unit)?> { null }
private val LocalValueFlowProvider = compositionLocalOf<((Tag) -> StateFlow<Any?>?)?> { null }
