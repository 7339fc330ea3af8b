package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.TextLayoutResult
import com.velnoro.p3.domain.sort.SortState
import com.velnoro.p3.ui.designsystem.TangleTheme
import com.velnoro.p3.ui.shell.library.TableRow
import kotlin.test.Test
import kotlin.test.assertFalse

@OptIn(ExperimentalTestApi::class)
class LibraryTableLayoutTest {
    /** Whether the text's line is cut at the bottom (a narrow column may still end it with an ellipsis). */
    private fun SemanticsNodeInteraction.isClipped(): Boolean {
        val layouts = mutableListOf<TextLayoutResult>()
        fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action?.invoke(layouts)
        return layouts.single().run { size.height < getLineBottom(0) }
    }

    @Test
    fun theDefaultColumnsHeadTheTableWithWholeLabelsAndTheRowsShowTheirCellsAndTheWholeArtist() = runComposeUiTest {
        val columns = createLibraryColumns()
        val row = LibraryTrackRowModel(
            trackId = 1, title = "Pluck", artist = "Band", album = "Record", playlists = emptyList(), tags = emptyList(),
            color = null, bpm = "", sources = emptyList(), rating = 0, key = "", duration = "0:01", addedOn = "", artwork = null,
        )
        setContent {
            TangleTheme {
                // Scrolled sideways together, as the library's tracks table lays them out.
                val scroll = rememberScrollState()
                Column {
                    LibraryTableHeader(columns, SortState(), {}, {}, modifier = Modifier.horizontalScroll(scroll))
                    TableRow(row, columns, isSelected = false, isActive = false, modifier = Modifier.horizontalScroll(scroll))
                }
            }
        }

        columns.filter { it.visible }.forEach { column ->
            onNodeWithTag("library-header-${column.key}").assertExists()
            assertFalse(onNodeWithText(column.title, useUnmergedTree = true).isClipped(), "header ${column.key}")
            onNodeWithTag("library-cell-1-${column.key}").assertExists()
        }
        assertFalse(onNodeWithText("Band", useUnmergedTree = true).isClipped(), "artist")
        assertFalse(onNodeWithText("0:01", useUnmergedTree = true).isClipped(), "duration")
    }
}
