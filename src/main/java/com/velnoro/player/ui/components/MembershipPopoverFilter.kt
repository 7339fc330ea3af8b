package com.velnoro.player.ui.components

/** The kinds of list the membership popover shows: all, or only playlists, tags, liked or wishlist lists. */
enum class MembershipPopoverFilter { All, Playlist, Tag, Liked, Wishlist }
