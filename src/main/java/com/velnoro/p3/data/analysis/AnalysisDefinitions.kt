package com.velnoro.p3.data.analysis

import com.velnoro.p3.domain.analysis.AnalysisRepository
import com.velnoro.p3.domain.sound.ArrangementHolder
import com.velnoro.p3.domain.sound.GraphAudioControl
import com.velnoro.p3.domain.sound.GraphPlaybackFlows
import com.velnoro.p3.domain.sound.PlaybackFlag
import com.velnoro.p3.domain.sound.SoundSimilarityAnalyzer
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The track analysis PlayerViewModel and the tracks screen take, working in the "AppScope" scope,
 * and the library's sound that the inspector's similar tracks, the library's sound map and the developer
 * options' sound similarity read, with the map's arrangement.
 */
val analysisDefinitions = module {
    single<AnalysisRepository> {
        AnalysisRepositoryImpl(tagRepository = get(), db = get(), playbackEvents = get(), scope = get(named("AppScope")))
    }
    single { SoundSimilarity(tagRepository = get(), db = get(), playbackEvents = get(), scope = get(named("AppScope")), playbackFlag = get()) }
    single { PlaybackFlag() }
    single<GraphPlaybackFlows> { get<SoundSimilarity>() }
    single<GraphAudioControl> { get<SoundSimilarity>() }
    single<SoundSimilarityAnalyzer> { get<SoundSimilarity>() }
    single { ArrangementHolder() }
}
