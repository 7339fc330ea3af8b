package com.velnoro.player.ui.components

/** Where a folder source stands, as the sources' and settings' file tables show it. */
enum class FileSourceStatus { Online, Offline, Syncing, Error }
