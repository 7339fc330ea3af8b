/*
 * Holds a list scroll position as a first visible item index and an offset.
 */
package com.velnoro.p3.ui.screens.tags

/**
 * Both fields default to zero, which is the start of the list.
 */
data class ScrollPosition(
    val firstVisibleItemIndex: Int = 0,
    val firstVisibleItemScrollOffset: Int = 0
)
