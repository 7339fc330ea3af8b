package com.velnoro.mobile.ui.shell.host

/** Where the compact bottom sheet rests: closed, peeking over the page, or expanded. */
enum class CompactSheetStop { Closed, Peek, Expanded }
