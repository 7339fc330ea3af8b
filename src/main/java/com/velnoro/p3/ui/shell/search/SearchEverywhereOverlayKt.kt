package com.velnoro.p3.ui.shell.search

import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.components.TangleTableCells

// Layout sizes of the search overlay.
private val OverlayMaxWidth = 700.dp
private val overlayMaxHeight = 400.dp
/**
 * Row height comes from the shared table cells so overlay rows match table rows.
 */
private val rowHeight = TangleTableCells.getRowHeight()
/**
 * Leading and match columns share one width of 88.dp.
 */
private val leadingWidth = 88.dp
private val matchWidth = 88.dp
