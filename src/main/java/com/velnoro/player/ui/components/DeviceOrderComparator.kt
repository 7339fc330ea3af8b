package com.velnoro.player.ui.components

import com.velnoro.mobilestreaming.playback.remote.RemoteDevice
import kotlin.comparisons.compareValues

/** Present this player's own entry before the other devices. */
class DeviceOrderComparator : Comparator<RemoteDevice> {
    /**
     * Arguments are swapped so true sorts before false: this player comes first, and the other
     * rows keep their order because the sort is stable.
     */
    override fun compare(a: RemoteDevice, b: RemoteDevice): Int =
        compareValues(b.isThisPlayer, a.isThisPlayer)
}

/** Names starting with "Tangle" verbatim; everything else is "Spotify on <name>". */
fun displayName(name: String): String =
    if (name.startsWith("Tangle")) name else "Spotify on $name"
