package com.velnoro.app.ui.shell.compact.explore

/**
 * Whether the summary text describes pending changes rather than an idle, interrupted or checking status.
 */
fun isChangesSummary(summary: String?): Boolean =
    summary != null &&
        summary != "No changes" &&
        summary != "Interrupted" &&
        summary != "Looking for changes\u2026"
