package com.velnoro.p3.ui.shell

import com.velnoro.p3.ui.shell.chrome.AppWindowTitle

/** Paths the desktop program reads its own files from. */
object DesktopPaths {
    /** The application icon on the class path. */
    object Icon {
        fun resourcePath(): String = AppWindowTitle.getIconPath()
    }
}
