package com.velnoro.mobile.ui.shell.host

/** The bottom-navigation tabs of the compact phone shell, each with its own back stack. */
enum class MobileShellTab { Search, Library, Sync }
