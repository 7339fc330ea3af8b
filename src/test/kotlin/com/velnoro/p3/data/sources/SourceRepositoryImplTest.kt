package com.velnoro.p3.data.sources

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.domain.core.SourceType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class SourceRepositoryImplTest {
    @Test
    fun aSourceCreatedByKindIsFoundByKind() = runBlocking {
        LibraryDatabase(File(Files.createTempDirectory("store").toFile(), "library.db")).use { db ->
            val job = Job()
            val repository = SourceRepositoryImpl(db, CoroutineScope(job))
            val usb = repository.createUSB("Stick", "/media/stick").getOrNull()!!

            assertEquals(listOf(usb), repository.getByType(SourceType.USB).map { it.source })
            assertEquals(emptyList(), repository.getByType(SourceType.CD))
            // A service's source is made once.
            val spotify = repository.getOrCreateSpotify().getOrNull()!!
            assertEquals(spotify, repository.getOrCreateSpotify().getOrNull())
            // A disabled source is no longer found, and getOrCreate brings it back.
            repository.disable(usb.id)
            assertEquals(emptyList(), repository.getByType(SourceType.USB))
            assertEquals(usb, repository.getOrCreate(SourceType.USB).getOrNull())
            job.cancelAndJoin()
        }
    }
}
