/*
 * Provides one composable lambda for each gallery section: mini player, selection bar, shared list
 * and combine. Each lambda calls a private section function that only renders the matching gallery
 * composable, so a caller chooses sections by passing these values.
 */
package com.velnoro.app.ui.shell.gallery

import androidx.compose.runtime.Composable

// Composable sections shown in the mobile design system gallery.
internal object MobileDesignSystemGalleryComposables {

    val miniPlayerSectionLambda: @Composable () -> Unit = {
        MiniPlayerSection()
    }

    val selectionBarSectionLambda: @Composable () -> Unit = {
        SelectionBarSection()
    }

    val sharedListSectionLambda: @Composable () -> Unit = {
        SharedListSection()
    }

    val combineSectionLambda: @Composable () -> Unit = {
        CombineSection()
    }

    @Composable
    private fun MiniPlayerSection() {
        MiniPlayerGallery()
    }

    @Composable
    private fun SelectionBarSection() {
        SelectionBarGallery()
    }

    @Composable
    private fun SharedListSection() {
        SharedListGallery()
    }

    @Composable
    private fun CombineSection() {
        CombineGallery()
    }
}
