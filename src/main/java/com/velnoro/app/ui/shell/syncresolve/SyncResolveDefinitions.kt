package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.sync.review.ReviewRepository
import com.velnoro.p3.domain.sync.review.ReviewStore
import org.koin.dsl.bind
import org.koin.dsl.module

/** Sync & resolve's definitions, for uiModule: the ignored differences that a sync's review keeps. */
val syncResolveDefinitions = module {
    single { ReviewRepository(get()) } bind ReviewStore::class
}
