package com.velnoro.music.ui.designsystem.icons

/** Icons named by what they stand for; [TangleIcons.vector] resolves each to a glyph. */
enum class TangleSemanticIcon {
    Playlist,
    Tag,
    Folder,
    Heart,
    Bookmark,
    ListDashes,
    TextAa,
    Hash,
    CaretUp,
    CaretDown,
    CaretLeft,
    CaretRight,
    EyeSlash,
    ArrowsClockwise,
}
