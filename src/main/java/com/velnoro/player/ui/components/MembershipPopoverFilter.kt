package com.velnoro.player.ui.components

/** The kinds of list the membership popover can narrow its rows to; [All] narrows nothing. */
enum class MembershipPopoverFilter {
    All,
    Playlist,
    Tag,
    Liked,
    Wishlist,
}
