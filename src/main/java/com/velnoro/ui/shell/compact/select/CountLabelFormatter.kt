package com.velnoro.ui.shell.compact.select

/** Formats the count label shown for a list row. */
fun interface CountLabelFormatter {
    /** Returns the label to show for [itemId], given the model's own [modelCountLabel]. */
    fun countLabel(itemId: String, modelCountLabel: String?): String?
}
