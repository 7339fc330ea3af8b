package com.velnoro.p3.playback.queue

/** What the player's state means for the queue (see signalFor). */
enum class QueueSignal {
    None,

    /** The queue's track has started playing. */
    Started,

    /** The track is over (or failed to start): the next one plays. */
    Advance,

    /** Something else took the player: the queue ends. */
    End,
}
