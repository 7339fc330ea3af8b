package com.velnoro.trackmatch.ui.shell.combine

/** What the user can do with one track's match on one platform. */
enum class TrackMatchAction { UseMatch, WrongMatch, SearchYourself, NotOnPlatform, Retry, Connect, UseRejected, Play, Import, Buy }

/** How a match cell reads: found, to check, searching, missing, or a problem to fix. */
enum class TrackMatchCellTone { Found, NeedsCheck, Progress, Missing, Problem }

/** What a match cell shows inline: nothing beyond its icon (ToAdd), Review, Search, or its status. */
enum class TrackMatchInlineKind { ToAdd, Review, NotFound, Status }
