package com.velnoro.p3.domain.graph.flowfield

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.Track2
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** Joins the library's tracks and lists into what the map shows of them. */
object FlowFieldCombiner {
    fun combine(tracks: Flow<List<Track2>>, lists: Flow<List<Tag>>, defaults: FlowFieldDefaults): Flow<FlowFieldRendererData> =
        combine(tracks, lists) { t, l -> build(t, l, defaults) }

    /** A track keeps only the lists among [lists]; a list's key is its id on the map. */
    fun build(tracks: List<Track2>, lists: List<Tag>, defaults: FlowFieldDefaults): FlowFieldRendererData {
        val known = lists.associateBy(TagKeys::keyOf)
        return FlowFieldRendererData(
            tracks = tracks.map { track ->
                FlowFieldTrackPresentation(
                    id = track.id.toString(),
                    title = track.info.title.ifBlank { defaults.untitledTrack },
                    artists = track.info.artists.map { it.name },
                    listIds = track.tags.map(TagKeys::keyOf).filter { it in known }.distinct(),
                    artwork = when (val image = track.image) {
                        is ImageItem.RemoteUrlItem -> image.url
                        is ImageItem.FileImageItem -> image.path
                        null -> null
                    },
                )
            },
            lists = known.map { (key, tag) -> FlowFieldListPresentation(key, tag.name.ifBlank { defaults.unnamedList }) },
        )
    }
}
