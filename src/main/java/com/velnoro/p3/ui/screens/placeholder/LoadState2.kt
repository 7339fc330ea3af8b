package com.velnoro.p3.ui.screens.placeholder

/**
 * Empty is the only state so far; a when over LoadState2 needs just this branch.
 */
sealed interface LoadState2 {
    @Suppress("ObjectPropertyNaming")
    data object Empty : LoadState2
}
