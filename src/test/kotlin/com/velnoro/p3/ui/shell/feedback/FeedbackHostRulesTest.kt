package com.velnoro.p3.ui.shell.feedback

import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackMessages
import kotlin.test.Test
import kotlin.test.assertEquals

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
}
