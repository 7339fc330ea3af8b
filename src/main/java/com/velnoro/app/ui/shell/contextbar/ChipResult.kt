package com.velnoro.app.ui.shell.contextbar

/** A built chip: its finished text, or a description still showing with its count label. */
sealed interface ChipResult {
    /**
     * Final chip text, with any count already included.
     */
    data class Result(val text: String) : ChipResult
    /**
     * Description shown with a separate count label, which may be null.
     */
    data class StillShowing(val description: String, val countLabel: String?) : ChipResult
}
