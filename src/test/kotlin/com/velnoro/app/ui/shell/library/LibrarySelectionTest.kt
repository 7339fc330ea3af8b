package com.velnoro.app.ui.shell.library

import kotlin.test.Test
import kotlin.test.assertEquals

class LibrarySelectionTest {
    /** Rows 0 to 5 hold tracks 10 to 15; row 3's page is not loaded yet. */
    private val trackAt = { index: Int -> if (index == 3) null else 10L + index }

    @Test
    fun aClickSelectsOneRowCtrlTogglesAndShiftSelectsFromTheAnchor() {
        assertEquals(setOf(12L), selectionAfterClick(setOf(10L, 11L), anchor = 0, index = 2, shift = false, toggle = false, trackIdAt = trackAt))
        assertEquals(setOf(10L, 12L), selectionAfterClick(setOf(10L), anchor = 0, index = 2, shift = false, toggle = true, trackIdAt = trackAt))
        assertEquals(setOf(10L), selectionAfterClick(setOf(10L, 12L), anchor = 0, index = 2, shift = false, toggle = true, trackIdAt = trackAt))
        // From the anchor up or down, the rows not loaded left out; without an anchor, the row alone.
        assertEquals(setOf(11L, 12L, 14L, 15L), selectionAfterClick(setOf(11L), anchor = 5, index = 1, shift = true, toggle = false, trackIdAt = trackAt))
        assertEquals(setOf(14L), selectionAfterClick(emptySet(), anchor = null, index = 4, shift = true, toggle = false, trackIdAt = trackAt))
        // A click on a row whose page is not loaded changes nothing.
        assertEquals(setOf(11L), selectionAfterClick(setOf(11L), anchor = 1, index = 3, shift = false, toggle = false, trackIdAt = trackAt))
    }
}
