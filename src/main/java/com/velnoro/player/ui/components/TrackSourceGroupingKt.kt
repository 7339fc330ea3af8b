/*
 * Groups each track's sources by source id into distinct idAtSource lists, and maps a whole track
 * list by track id.
 */
package com.velnoro.player.ui.components

import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackSource

fun Track2.sourceIdsOf(): Map<Long, List<String>> =
    sources.groupBySourceId()

fun List<Track2>.sourceIdsOfAll(): Map<Long, Map<Long, List<String>>> =
    associate { it.id to it.sourceIdsOf() }

/**
 * Keeps first-seen order, so ids [a, b, a] under one source become [a, b].
 */
private fun List<TrackSource>.groupBySourceId(): Map<Long, List<String>> =
    groupBy { it.source.id }
        .mapValues { (_, ids) -> ids.map { it.idAtSource }.distinct() }
