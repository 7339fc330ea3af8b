package com.velnoro.app.ui.shell.dialogs

/** Whether a list offered for combining or detaching is a playlist or a tag. */
enum class CombineListType { Playlist, Tag }
