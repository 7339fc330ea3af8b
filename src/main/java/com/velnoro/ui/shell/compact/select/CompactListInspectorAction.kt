package com.velnoro.ui.shell.compact.select

/** The actions a list's inspector sheet offers: open it, sync it now, pin or unpin it, rename or delete it. */
enum class CompactListInspectorAction { Open, SyncNow, TogglePin, Rename, Delete }
