package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.ui.shell.sidebar.SyncResolveSidebarCounter

/** The Sync & resolve row's count, as the sidebar and the compact shell name it. */
typealias SidebarCounter = SyncResolveSidebarCounter
