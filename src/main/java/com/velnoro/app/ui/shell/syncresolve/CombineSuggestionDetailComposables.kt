/*
 * Supplies three composable lambdas, each showing a fixed tooltip for a combine suggestion action:
 * decline permanently, keep the lists in sync, or hide until the next search.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.Composable
import com.velnoro.p3.ui.designsystem.components.TangleTooltip

/**
 * Composable lambdas for CombineSuggestionDetail.
 */
object CombineSuggestionDetailComposables {
    val dontCombineLambda: @Composable () -> Unit
        get() = { DontCombineContent() }

    val syncListsLambda: @Composable () -> Unit
        get() = { SyncListsContent() }

    val hideLambda: @Composable () -> Unit
        get() = { HideContent() }

    @Composable
    private fun DontCombineContent() {
        TangleTooltip(text = "Don\u2019t combine and don\u2019t ask again.")
    }

    @Composable
    private fun SyncListsContent() {
        TangleTooltip(text = "Keep these lists in sync.")
    }

    @Composable
    private fun HideContent() {
        TangleTooltip(text = "Hide until the next search.")
    }
}
