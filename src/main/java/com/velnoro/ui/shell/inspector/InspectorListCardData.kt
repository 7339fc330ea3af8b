/*
 * Holds what an inspector list card shows: its title, secondary line and counter, an optional
 * source, list type and dot tone, and a click handler.
 */
package com.velnoro.ui.shell.inspector

import com.velnoro.p3.ui.designsystem.components.TangleCardAppearance
import com.velnoro.p3.ui.designsystem.components.TangleCardDotTone
import com.velnoro.p3.ui.designsystem.components.TangleCardListType
import com.velnoro.music.ui.designsystem.icons.SourceKind

data class InspectorListCardData(
    val appearance: TangleCardAppearance,
    val title: String,
    val secondary: String,
    val counter: String,
    val source: SourceKind? = null,
    val listType: TangleCardListType? = null,
    val dotTone: TangleCardDotTone? = null,
    val counterWarningPrefixLength: Int = 0,
    val onClick: () -> Unit = ::doNothing,
)

/**
 * Private to this file, so it does not clash with the same-named helper in InspectorListAction.kt.
 */
private fun doNothing() = Unit
