package com.velnoro.p3.ui.designsystem.modifiers

import androidx.compose.foundation.Indication
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Indication used by [tangleIconClickable] in Compact chrome; none unless provided. */
public val LocalIndication: ProvidableCompositionLocal<Indication?> = staticCompositionLocalOf { null }
