package com.velnoro.p3.ui.support

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/** `#RRGGBB`. */
internal fun Color.formatHexColor(): String =
    "#" + (toArgb() and 0xFFFFFF).toString(16).uppercase().padStart(6, '0')
