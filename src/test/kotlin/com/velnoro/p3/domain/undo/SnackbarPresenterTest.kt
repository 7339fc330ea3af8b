package com.velnoro.p3.domain.undo

import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SnackbarPresenterTest {
    @Test
    fun theMessagesActionUndoesTheChangeOnce() = runBlocking {
        val host = UndoController()
        val sink = FeedbackSink()
        var undone = 0
        val action = object : UndoableAction {
            override val label = "tag-removed:1"
            override suspend fun performUndo(): Boolean {
                undone++
                sink.dismiss(label)
                return true
            }
        }
        SnackbarPresenter.show(host, sink, this, action, FeedbackMessage(id = "tag-removed:1", title = "Track removed", actionLabel = "Undo"))
        assertTrue(host.canUndo.value)
        val shown = sink.feedbacks.value.single()
        assertEquals("Undo", shown.primaryLabel)
        shown.onPrimary!!()
        // The undo runs in the given scope; wait for it.
        while (undone == 0) kotlinx.coroutines.yield()
        assertEquals(1, undone)
        assertFalse(host.canUndo.value)
        assertTrue(sink.feedbacks.value.isEmpty())
        assertFalse(host.undo("tag-removed:1"))
    }
}
