package com.velnoro.p3.domain.graph.flowfield

import com.velnoro.p3.data.graph.flowfield.FlowFieldData
import com.velnoro.p3.data.library.TagRepositoryImpl
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File
import java.nio.file.Files
import kotlin.math.hypot
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class FlowFieldControllerTest {
    @Test
    fun theMapPlacesEachListsTracksAroundItsAnchorAndListlessTracksApart() = runBlocking {
        LibraryDatabase(File(Files.createTempDirectory("flowfield").toFile(), "library.db")).use { db ->
            val library = TagRepositoryImpl(db)
            val (house, ambient) = listOf("House", "Ambient").map { library.createNewTag(it, emptyList(), TagType.Playlist, emptyList()).getOrNull()!!.single() }
            val ids = (1..13).map { db.trackDao.insert(TrackEntity(title = "Track $it")) }
            ids.take(6).forEach { library.addTagToTrack(it, null, house) }
            ids.drop(6).take(6).forEach { library.addTagToTrack(it, null, ambient) }
            val scope = CoroutineScope(SupervisorJob())
            val controller = FlowFieldController(FlowFieldData(db, library).source(), FlowFieldSource(library).dataFlow(), scope)

            withTimeout(10_000) { controller.statusState.first { it == FlowFieldComputationState.Ready } }
            val map = controller.artifactState.value!!
            scope.cancel()

            assertEquals(listOf(ids.last().toString()), map.orphans.map { it.id })
            val anchors = map.anchors.associate { it.listId to (it.x to it.y) }
            val (houseX, houseY) = anchors.getValue(TagKeys.keyOf(house))
            val (ambientX, ambientY) = anchors.getValue(TagKeys.keyOf(ambient))
            for (point in map.tracks) {
                val inHouse = point.id.toLong() in ids.take(6)
                val own = if (inHouse) hypot(point.x - houseX, point.y - houseY) else hypot(point.x - ambientX, point.y - ambientY)
                val other = if (inHouse) hypot(point.x - ambientX, point.y - ambientY) else hypot(point.x - houseX, point.y - houseY)
                assertTrue(own < other, "track ${point.id} lies nearer the other list")
            }
            assertEquals(12, map.tracks.size)
        }
    }
}
