package com.velnoro.p3.ui.platform

/** Whether the user interface runs on a desktop; this program is built for the desktop only. */
fun isDesktop(): Boolean = true
