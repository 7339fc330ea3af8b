/*
 * Resolves TagRepository from the Koin scope on each call and copies every rankedTags emission
 * into sink through TagListCollector.
 */
package com.velnoro.p3.di

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.scope.Scope

internal class RankedTagsCollector(private val koin: Scope, private val sink: MutableStateFlow<List<Tag>>) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // collect suspends until rankedTags completes, so this call lasts as long as that flow.
        koin.get<TagRepository>().rankedTags.collect(TagListCollector(sink))
    }
}
