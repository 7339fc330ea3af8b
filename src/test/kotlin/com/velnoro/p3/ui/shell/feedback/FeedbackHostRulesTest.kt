package com.velnoro.p3.ui.shell.feedback

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackMessages
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class FeedbackHostRulesTest {
    private fun note(id: String, sticky: Boolean = false, shown: Boolean = true) =
        FeedbackMessage(id = id, title = id, sticky = sticky, visual = shown)

    @Test
    fun theCapKeepsStickyAndLoadingMessagesFirstInTheirOrder() {
        val shown = listOf(note("a"), note("b", sticky = true), note("c"), FeedbackMessage(id = "d", title = "d", isLoading = true))
        assertEquals(listOf("a", "b", "d"), shown.capNotifications(3).map { it.id })
        assertEquals(listOf("b", "d"), shown.capNotifications(2).map { it.id })
    }

    @Test
    fun eachHostShowsOnlyItsMessages() {
        val shown = listOf(note("hidden", shown = false), note("onboarding-login-success"), note(FeedbackMessages.failedKey(3)), note("x"))
        assertEquals(listOf("onboarding-login-success", "sync-failed:3", "x"), shown.filterForScope(false, FeedbackHostScope.Shell).map { it.id })
        assertEquals(listOf("onboarding-login-success"), shown.filterForScope(false, FeedbackHostScope.Onboarding).map { it.id })
        // The compact shell shows sync failures in its own notice bar.
        assertEquals(listOf("onboarding-login-success", "x"), shown.filterForScope(true, FeedbackHostScope.Shell).map { it.id })
    }

    /** A message that takes the place of a touched one follows the finger too. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aNewMessageInTheSameSlotMovesWithTheSwipe() = runComposeUiTest {
        var id by mutableStateOf("a")
        setContent { Box(Modifier.size(300.dp, 60.dp).swipeToDismissFeedback(true, false, {}, id)) { Box(Modifier.fillMaxSize().testTag("message")) } }
        onNodeWithTag("message").performTouchInput { click() }
        id = "b"
        waitForIdle()
        val left = onNodeWithTag("message").fetchSemanticsNode().boundsInRoot.left
        onNodeWithTag("message").performTouchInput { down(center); moveBy(Offset(40f, 0f)); moveBy(Offset(40f, 0f)) }
        assertTrue(onNodeWithTag("message").fetchSemanticsNode().boundsInRoot.left > left)
    }
}
