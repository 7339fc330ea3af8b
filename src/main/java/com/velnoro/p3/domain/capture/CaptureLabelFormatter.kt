package com.velnoro.p3.domain.capture

/** Readable labels for the raw provider names that captures carry ("instagram", "x", "tiktok_video"). */
object CaptureLabelFormatter {
    /** Each word of the name capitalised, with '_' and '-' as spaces: "instagram" gives "Instagram", "x" gives "X". */
    fun format(source: String): String =
        source.trim().split('_', '-', ' ').filter { it.isNotEmpty() }
            .joinToString(" ") { word -> word.replaceFirstChar { it.uppercaseChar() } }

    /** The label of a captured scope's provider. */
    fun providerLabel(provider: String): String = format(provider)
}
