package com.velnoro.app.ui.shell.library

import com.velnoro.p3.ui.designsystem.components.TangleCardAppearance
import com.velnoro.p3.ui.designsystem.components.TangleCardDotTone
import com.velnoro.p3.ui.designsystem.components.TangleCardListType
import com.velnoro.music.ui.designsystem.icons.SourceKind

/** Display data for a library top card. */
public data class LibraryTopCardModel(
    val id: String,
    val appearance: TangleCardAppearance,
    val title: String,
    val secondary: String,
    val counter: String,
    val tooltip: String? = null,
    val source: SourceKind? = null,
    val listType: TangleCardListType? = null,
    val dotTone: TangleCardDotTone? = null,
    val counterWarningPrefixLength: Int = 0,
)
