package com.velnoro.p3.platform.matchcache

import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/** The match cache of this run and the queue of matching work, which Main drains and flushes. */
val matchCacheDefinitions: Module = module {
    single { InMemoryMatchCache() } bind MatchCache::class
    single { MatchQueue(get(), get(named("AppScope"))) }
}
