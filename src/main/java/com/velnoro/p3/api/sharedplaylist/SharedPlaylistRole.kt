package com.velnoro.p3.api.sharedplaylist

/** A member's place in a shared list: the one who shared it, or someone who joined. */
enum class SharedPlaylistRole { OWNER, MEMBER }
