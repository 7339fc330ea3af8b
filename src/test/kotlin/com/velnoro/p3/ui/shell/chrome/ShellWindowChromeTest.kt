package com.velnoro.p3.ui.shell.chrome

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class ShellWindowChromeTest {
    @Test
    fun theTitleBarButtonsMinimiseMaximiseAndClose() = runComposeUiTest {
        val calls = mutableListOf<String>()
        setContent {
            ShellWindowChrome.ShellWindowChrome(
                "Tangle",
                true,
                { calls += "close" },
                { calls += "minimize" },
                { calls += "maximize" },
            )
        }
        onNodeWithTag("ui-shell:window-chrome:minimize").performClick()
        // A maximized window offers to restore it.
        onNodeWithContentDescription("Restore").performClick()
        onNodeWithTag("ui-shell:window-chrome:close").performClick()
        assertEquals(listOf("minimize", "maximize", "close"), calls)
    }
}
