package com.velnoro.p3.ui.designsystem.tokens.theme.scheme

import androidx.compose.ui.graphics.Color
import com.velnoro.p3.ui.designsystem.tokens.TangleDialogDefaults

/** The colour roles of the default scheme that callers read: the scroll indicator. */
data class ColorScheme(val indicator: Color)

fun defaultScheme(): ColorScheme = ColorScheme(indicator = TangleDialogDefaults.Roles.dialogTokens().scrollbarThumb)
