package com.velnoro.p3.ui.components.flowfield.render

/**
 * The text of each region label, kept for one layout: a list's whole name once the label shows
 * detail, a short form of it before.
 */
internal class LabelText {
    private var timestamp = Long.MIN_VALUE
    private val full = HashMap<Int, String>()
    private val short = HashMap<Int, String>()

    /** Forgets the texts when the layout ([layoutTimestamp]) is a new one. */
    fun beginFrame(layoutTimestamp: Long) {
        if (layoutTimestamp == timestamp) return
        timestamp = layoutTimestamp
        full.clear()
        short.clear()
    }

    fun textFor(index: Int, detail: Boolean, name: String): String =
        if (detail) {
            full.getOrPut(index) { TextTruncator.truncate(TextTruncator.stripUnpairedSurrogates(name.trim()), 40) }
        } else {
            short.getOrPut(index) { TextTruncator.truncate(TextTruncator.stripUnpairedSurrogates(name.trim()), 18) }
        }
}
