package com.velnoro.p3.ui.screens.placeholder

/**
 * Empty is the only state so far; a when over LoadState needs just this branch.
 */
sealed interface LoadState {
    @Suppress("ObjectPropertyNaming")
    data object Empty : LoadState
}
