package com.velnoro.player.ui.components

/** The legacy [TangleButton]'s looks: filled, outlined, filled in the warning tone, or bare text. */
enum class TangleButtonStyle { Primary, Secondary, Destructive, Ghost }

/** The legacy [TangleButton]'s heights: 24, 32 and 40 dp. */
@Suppress("EnumEntryName")
enum class TangleButtonSize { sm, md, lg }
