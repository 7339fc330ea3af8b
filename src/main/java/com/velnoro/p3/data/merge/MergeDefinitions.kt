package com.velnoro.p3.data.merge

import com.velnoro.app.ui.shell.syncresolve.SyncResolver
import com.velnoro.dedupe.ui.screens.settings.LibrarySettingsViewModel
import com.velnoro.p3.domain.merge.DuplicateMerger
import com.velnoro.p3.domain.merge.MergeRepository
import com.velnoro.p3.domain.merge.MergeRuleSource
import com.velnoro.p3.domain.merge.MergeService
import com.velnoro.p3.domain.merge.SuggestionRepository
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * Combining lists and resolving duplicates: the list merge over the store's link groups, the
 * duplicate suggestions with their scan, and the merge of exact duplicates. No audio comparison is
 * bound (AudioVerdictSource): the audio-fingerprint scanner is a stand-in here. The review of the
 * pending duplicates holds its counts back while SyncResolver is busy (a sync, or the merge of
 * exact duplicates after it).
 */
val mergeDefinitions = module {
    single<MergeService> { LinkedListMergeService(get(), get()) }
    single { MergeSuggestionStore(get()) }.binds(arrayOf(SuggestionRepository::class, MergeRuleSource::class, MergeRepository::class))
    single { DuplicateMerger(get()) { get<MergeSuggestionStore>().keptSeparatePairs() } }
    single {
        LibrarySettingsViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get(), getOrNull(), get<SyncResolver>().busy)
    }
}
