/*
 * Gives a composable the repository's tags, starting as an empty list and replaced by the result
 * of a background fetch, which recomposes callers when it arrives.
 */
package com.velnoro.app.ui.screens.sources

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import arrow.core.Either
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository

/** Loads tags once when [tagRepository] changes; returns empty on Left. */
@Composable
fun rememberFileSourceAvailableTags(tagRepository: TagRepository): List<Tag> {
    val (allTags, setAllTags) = remember { mutableStateOf<List<Tag>>(emptyList()) }
    // The remembered state is not cleared when the repository changes, so the old tags stay
    // visible until the new fetch finishes.
    LaunchedEffect(tagRepository) {
        setAllTags(when (val result = tagRepository.fetchTags()) {
            is Either.Right -> result.value
            is Either.Left -> emptyList()
        })
    }
    return allTags
}
