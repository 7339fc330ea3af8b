package com.velnoro.p3.data.analysis

import com.velnoro.p3.domain.analysis.AnalysisRepository
import com.velnoro.p3.domain.sound.GraphPlaybackFlows
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The track analysis PlayerViewModel and the tracks screen take, working in the "AppScope" scope,
 * and the library's sound that the inspector's similar tracks read.
 */
val analysisDefinitions = module {
    single<AnalysisRepository> {
        AnalysisRepositoryImpl(tagRepository = get(), db = get(), playbackEvents = get(), scope = get(named("AppScope")))
    }
    single<GraphPlaybackFlows> { SoundSimilarity(tagRepository = get(), db = get(), playbackEvents = get()) }
}
