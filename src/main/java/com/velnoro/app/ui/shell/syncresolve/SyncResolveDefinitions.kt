package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.sync.review.ReviewRepository
import com.velnoro.p3.domain.sync.review.ReviewStore
import com.velnoro.p3.ui.screens.mergedialog.SyncMergeViewModel
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Sync & resolve's definitions, for uiModule: the ignored differences that a sync's review keeps,
 * and the sync merge dialog's view model (a new one for each review, as AppFactories builds it).
 */
val syncResolveDefinitions = module {
    single { ReviewRepository(get()) } bind ReviewStore::class
    factory { SyncMergeViewModel(get(), get(), get(), get()) }
}
