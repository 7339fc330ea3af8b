package com.velnoro.app.ui.shell.sidebar

import kotlin.time.TimeMark

/**
 * An expansion toggle of a source: which source, whether it is expanded, and the [TimeMark] it happened at.
 */
internal class ExpandableSourceEntry(val sourceName: String, val expanded: Boolean, val timeMark: TimeMark)
