/*
 * Composition local Boolean flag, false unless a provider supplies another value.
 */
package com.velnoro.fileimport.ui.window

import androidx.compose.runtime.compositionLocalOf

val localFlag = compositionLocalOf { false }
