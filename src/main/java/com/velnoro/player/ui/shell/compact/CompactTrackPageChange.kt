package com.velnoro.player.ui.shell.compact

/** What last moved the compact track page: nothing yet, a tab switch, or the page opening or closing (a push). */
internal enum class CompactTrackPageChange { None, Tab, Push }
