package com.velnoro.p3.ui.designsystem.components

/** What a card shows: a source or a list. */
enum class TangleCardAppearance {
    Source,
    List,
}

/** The kind of list a list card shows. */
enum class TangleCardListType {
    Tag,
    Playlist,
    LinkedTag,
    LinkedPlaylist,
}

/** The status dot a card shows. */
enum class TangleCardDotTone {
    Success,
    Warning,
}
