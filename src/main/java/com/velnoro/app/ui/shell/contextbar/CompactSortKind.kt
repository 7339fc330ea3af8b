package com.velnoro.app.ui.shell.contextbar

/** The kind of value a compact sort column holds, which names its two directions and picks the first. */
enum class CompactSortKind {
    Text,
    Date,
    Number,
    ;

    fun ascendingLabel(): String = when (this) {
        Text -> "A to Z"
        Date -> "Oldest first"
        Number -> "Lowest first"
    }

    fun descendingLabel(): String = when (this) {
        Text -> "Z to A"
        Date -> "Newest first"
        Number -> "Highest first"
    }

    /** Dates start with the newest. */
    fun descendingFirst(): Boolean = this == Date
}
