package com.velnoro.p3.ui.components.tagdetails

import com.velnoro.p3.data.library.TagRepositoryImpl
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.core.TagType
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class TagRenameUseCaseTest {
    @Test
    fun aListIsRenamedInTheLibraryUnlessTheNameIsBlankOrTaken() = runBlocking {
        LibraryDatabase(File(Files.createTempDirectory("rename").toFile(), "library.db")).use { db ->
            val library = TagRepositoryImpl(db)
            val (warmUp, peak) = listOf("Warm-up", "Peak").map { library.createNewTag(it, emptyList(), TagType.Tag, emptyList()).getOrNull()!!.single() }
            val rename = TagRenameUseCase(library)

            assertIs<RenameOutcome.Invalid>(rename.renameTag(warmUp, "   "))
            assertEquals(RenameOutcome.Invalid("Tag with name 'peak' already exists"), rename.renameTag(warmUp, "peak"))
            assertEquals(RenameOutcome.Unchanged, rename.renameTag(peak, "Peak "))

            // The library's own lists have nothing to sync, so the new name stands at once.
            val renamed = assertIs<RenameOutcome.Renamed>(rename.renameTag(warmUp, " Opening "))
            assertIs<TagSource.Active>(renamed.updatedTag.source)
            assertEquals(listOf("Opening", "Peak"), library.fetchTags().getOrNull()!!.map { it.name }.sorted())
        }
    }
}
