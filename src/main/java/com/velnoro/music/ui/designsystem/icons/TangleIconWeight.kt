package com.velnoro.music.ui.designsystem.icons

/** The weight an icon is drawn in; see [TangleIcons.choose]. */
enum class TangleIconWeight {
    Regular,
    Fill,
}
