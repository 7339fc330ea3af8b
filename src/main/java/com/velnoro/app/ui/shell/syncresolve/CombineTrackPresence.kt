package com.velnoro.app.ui.shell.syncresolve

/** Where a combined list's track stands for one of the lists: in it, to be added, or not on the list's platform. */
enum class CombineTrackPresence { InList, WillBeAdded, NotOnPlatform }
