package com.velnoro.app.ui.shell.syncresolve

/** How likely a duplicate pair is one track: its score from 90, from 70, or below ([groupForScore]). */
enum class ResolveDuplicatesConfidenceGroup { High, Medium, Low }
