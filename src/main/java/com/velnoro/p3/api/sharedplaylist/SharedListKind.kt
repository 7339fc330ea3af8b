package com.velnoro.p3.api.sharedplaylist

/** What a shared list is: a playlist (ordered) or a tag. */
enum class SharedListKind { PLAYLIST, TAG }
