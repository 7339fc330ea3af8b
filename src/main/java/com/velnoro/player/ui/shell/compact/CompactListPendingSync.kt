package com.velnoro.player.ui.shell.compact

/** A change to a list that waits for the next sync: its rename, or its deletion. */
enum class CompactListPendingSync { Rename, Deletion }
