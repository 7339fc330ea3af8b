package com.velnoro.p3.platform.network

import java.io.IOException

/** The server refused a shared-playlist request for [reason] ("read_only", "invalid_invite", "not_owner", ...). */
class SharedPlaylistApiError(val reason: String) : IOException("Shared playlists: $reason")
