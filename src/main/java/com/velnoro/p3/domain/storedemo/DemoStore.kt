package com.velnoro.p3.domain.storedemo

import com.velnoro.p3.domain.core.SourceType

/**
 * A shop the store demo buys from: its name as shown, and the source types whose tracks it counts
 * as already owned (a track the store itself streams or sold).
 */
enum class DemoStore(val displayName: String, val playableTypes: Set<SourceType>) {
    Bandcamp("Bandcamp", setOf(SourceType.Bandcamp)),
    Beatport("Beatport", setOf(SourceType.RekordboxBeatport)),
    Bleep("Bleep", emptySet()),
    Qobuz("Qobuz", emptySet()),
    Volumo("Volumo", emptySet()),
    AmazonMusic("Amazon Music", emptySet()),
}
