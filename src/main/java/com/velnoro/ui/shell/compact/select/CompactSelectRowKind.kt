package com.velnoro.ui.shell.compact.select

/** What a row of the compact library's lists stands for: a folder, a saved filter, a playlist or a tag. */
enum class CompactSelectRowKind { Folder, Filter, Playlist, Tag }
