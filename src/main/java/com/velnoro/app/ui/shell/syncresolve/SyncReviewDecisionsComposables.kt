/*
 * Provides a composable lambda, run in AnimatedContent's scope, that shows a count of items not
 * yet synced as status-styled text.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText

/**
 * Composable lambda for the sync review decisions UI.
 */
object SyncReviewDecisionsComposables {
    val itemLambda: @Composable AnimatedContentScope.(Int) -> Unit
        get() = { ItemContent(it) }

    @Composable
    private fun ItemContent(newCount: Int) {
        // The animated target count goes to SyncResolveUtils.notSyncedCount, which supplies the
        // wording shown.
        TangleText(
            text = SyncResolveUtils.notSyncedCount(newCount),
            style = TangleDesignSystem.typography.statusStyle(),
        )
    }
}
