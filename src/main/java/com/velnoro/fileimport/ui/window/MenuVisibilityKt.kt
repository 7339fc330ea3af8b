package com.velnoro.fileimport.ui.window

import androidx.compose.runtime.compositionLocalOf

val LocalFlag = compositionLocalOf { false }
