package com.velnoro.p3.api.sharedplaylist

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SharedPlaylistLinksTest {
    @Test
    fun tellsAnInviteLinkFromOtherLaunchArguments() {
        assertTrue(SharedPlaylistLinks.isSharedPlaylistLink("https://links.example/join/Ab12cd"))
        assertTrue(SharedPlaylistLinks.isSharedPlaylistLink(" HTTP://Links.Example/join/Ab12cd/ "))

        assertFalse(SharedPlaylistLinks.isSharedPlaylistLink("tangle://join/Ab12cd"))
        assertFalse(SharedPlaylistLinks.isSharedPlaylistLink("https://elsewhere.example/join/Ab12cd"))
        assertFalse(SharedPlaylistLinks.isSharedPlaylistLink("https://links.example/join/"))
        assertFalse(SharedPlaylistLinks.isSharedPlaylistLink("https://links.example/other/Ab12cd"))
        assertFalse(SharedPlaylistLinks.isSharedPlaylistLink("https://links.example/join/Ab12cd/extra"))
        assertFalse(SharedPlaylistLinks.isSharedPlaylistLink("links.example/join/Ab12cd"))
        assertFalse(SharedPlaylistLinks.isSharedPlaylistLink("--verbose"))
    }
}
