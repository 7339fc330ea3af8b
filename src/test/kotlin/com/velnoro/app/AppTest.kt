package com.velnoro.app

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import com.velnoro.p3.ui.testtags.TestTags
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class AppTest {
    @Test
    fun theShellNavigatesItsWorkspacesAndEscClosesSettings() = runComposeUiTest {
        setContent { App(null, {}, {}) }
        onNodeWithText("Primary browsing and organization workspace.").assertIsDisplayed()

        // Sync & resolve opens Resolve duplicates under it, and the way back returns to it.
        onNodeWithTag(TestTags.sidebarItem("workspace:sync-&-resolve")).performClick()
        onNodeWithText("Resolve Duplicates").performClick()
        onNodeWithText("Nested maintenance workspace for duplicate review.").assertIsDisplayed()
        onNodeWithText("‹ Sync & resolve").performClick()
        onNodeWithText("Maintenance workspace for sync review and duplicate resolution.").assertIsDisplayed()

        // Settings opens as a dialog over the workspace; Esc closes it.
        onNodeWithTag(TestTags.sidebarItem("workspace:settings")).performClick()
        onNodeWithTag("ui-shell:shell:settings-dialog").assertIsDisplayed()
        onNodeWithTag("ui-shell:shell").performKeyInput { pressKey(Key.Escape) }
        onNodeWithTag("ui-shell:shell:settings-dialog").assertDoesNotExist()
    }
}
