package com.velnoro.p3.domain.update

import com.velnoro.p3.data.room.DatabaseLocation
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SingleInstanceTest {
    @Test
    fun aSecondInstanceHandsItsLinkToTheFirst() {
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, Files.createTempDirectory("instance").toString())
        try {
            assertTrue(acquireSingleInstanceLock())
            assertFalse(acquireSingleInstanceLock())
            val received = LinkedBlockingQueue<String>()
            assertTrue(forwardToRunningInstance("tangle://invite/abc"))
            setDeepLinkListener { link -> received.put(link ?: "front") }
            assertTrue(forwardToRunningInstance(null))
            assertEquals("tangle://invite/abc", received.poll(5, TimeUnit.SECONDS))
            assertEquals("front", received.poll(5, TimeUnit.SECONDS))
        } finally {
            System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
        }
    }
}
