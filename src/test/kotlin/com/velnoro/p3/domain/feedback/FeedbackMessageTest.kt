package com.velnoro.p3.domain.feedback

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FeedbackMessageTest {
    @Test
    fun callersShapesMeanTheSameMessage() {
        // Only a message: it is the title.
        val copied = FeedbackMessage(category = "copy_link", message = "Copied invite link", intent = FeedbackIntent.Success)
        assertEquals("copy_link", copied.id)
        assertEquals("Copied invite link", copied.title)
        assertNull(copied.message)
        assertTrue(copied.autoDismiss)

        // A label and a message: the message is the body; sticky keeps it; level is the intent.
        val failed = FeedbackMessage(key = "move", label = "Couldn't move", message = "They're back.", sticky = true, level = FeedbackIntent.ERROR)
        assertEquals("Couldn't move", failed.title)
        assertEquals("They're back.", failed.message)
        assertFalse(failed.autoDismiss)
        assertEquals(FeedbackIntent.Error, failed.intent)

        // action as a callback with actionText as its label; a message with an action stays.
        var ran = false
        val retry = FeedbackMessage(id = "x", title = "Failed", actionText = "Retry", action = { ran = true })
        assertEquals("Retry", retry.actionText)
        retry.onAction!!()
        assertTrue(ran)
        assertFalse(retry.autoDismiss)
    }

    @Test
    fun aMessageReplacesTheOneWithItsId() {
        val sink = FeedbackSink()
        sink.post(FeedbackMessage(id = "sync", title = "Syncing"))
        sink.send(FeedbackMessage(id = "other", title = "Other"))
        sink.show(FeedbackMessage(id = "sync", title = "Synced"))
        assertEquals(listOf("Synced", "Other"), sink.feedbacks.value.map { it.title })
        sink.dismiss("sync")
        assertEquals(listOf("other"), sink.feedbacks.value.map { it.id })
    }
}
