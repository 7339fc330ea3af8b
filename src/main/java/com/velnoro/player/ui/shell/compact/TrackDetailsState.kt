package com.velnoro.player.ui.shell.compact

/** The details the phone holds for an item: [compactState], null until it is known. */
internal data class TrackDetailsState(val compactState: CompactState?)
