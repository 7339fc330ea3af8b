package com.velnoro.p3.data.filters

import arrow.core.left
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.domain.filtering.FilterRowPayload
import com.velnoro.p3.domain.filtering.SaveFailure
import com.velnoro.p3.domain.filtering.SavedUiFilterPayload
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class SavedFilterRepositoryTest {
    @Test
    fun aSavedFilterSurvivesARestartOfTheStore() = runBlocking {
        val file = File(Files.createTempDirectory("store").toFile(), "library.db")
        val payload = SavedUiFilterPayload(rows = listOf(FilterRowPayload(columnId = "bpm", operator = "Between", values = listOf("120", "130"))))
        val saved = LibraryDatabase(file).use { db ->
            val filters = SavedFilterRepository(db)
            val saved = filters.saveFilter("Peak time", "", payload).getOrNull()!!
            assertEquals(SaveFailure.DUPLICATE_NAME.left(), filters.saveFilter("peak time", "", payload))
            saved
        }
        LibraryDatabase(file).use { db ->
            assertEquals(listOf(saved), SavedFilterRepository(db).loadFilters())
        }
    }
}
