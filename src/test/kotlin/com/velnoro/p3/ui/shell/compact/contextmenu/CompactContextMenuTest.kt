package com.velnoro.p3.ui.shell.compact.contextmenu

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class CompactContextMenuTest {
    /** A long press on a row opens its menu with the items its provider hands it; a picked item runs and closes it. */
    @Test
    fun aLongPressOpensTheRowsMenu() = runComposeUiTest {
        val state = ContextMenuState()
        var copied = false
        setContent {
            CompositionLocalProvider(LocalCompactContextMenu provides state) {
                val source = rememberCompactContextMenuSource(7L, true)!!
                Box(
                    Modifier.size(200.dp, 48.dp).testTag("row")
                        .compactContextMenuGestures(source, remember { MutableInteractionSource() }, {}, {}, "Song options")
                        .then(source.previewModifier),
                )
                if (state.isCurrent(7L)) {
                    val items = listOf(listOf(MenuItem("Copy link", null, "copy", false, true) { copied = true }))
                    SideEffect { state.updateItems(7L, items) {} }
                }
                CompactContextMenuHost(state)
            }
        }
        onNodeWithTag("row").performTouchInput { longClick() }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("copy").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("copy").performClick()
        waitUntil(timeoutMillis = 10_000) { state.current == null }
        assertTrue(copied)
    }
}
