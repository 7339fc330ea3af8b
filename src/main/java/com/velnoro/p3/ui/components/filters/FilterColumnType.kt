package com.velnoro.p3.ui.components.filters

/** The kind of values a filter column holds, which picks its operators and its input. */
enum class FilterColumnType {
    Text,
    Number,
    Rating,
    Date,
    Enum,
    Source,
    Tag,
    Playlist,
    Boolean,
}
