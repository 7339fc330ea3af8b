package com.velnoro.p3.ui.keyboard

/**
 * The first (Home) or last (End) row of a list.
 */
enum class ListEdge {
    Home,
    End,
}
