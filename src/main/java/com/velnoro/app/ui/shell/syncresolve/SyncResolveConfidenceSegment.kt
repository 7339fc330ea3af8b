package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.ui.graphics.Color

/** One confidence segment: its label, count, and color. */
data class SyncResolveConfidenceSegment(val label: String, val count: Int, val color: Color)
