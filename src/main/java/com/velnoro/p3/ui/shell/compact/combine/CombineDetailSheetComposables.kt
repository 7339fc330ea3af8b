/*
 * Holds two composable lambdas, each built once as a val of this object: one fills a lazy-list
 * item slot with CombineTracksLoading, the other fills a column slot with a single loading row
 * that has no trailing content.
 */
package com.velnoro.p3.ui.shell.compact.combine

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.velnoro.p3.ui.designsystem.components.TangleListItem
import com.velnoro.p3.ui.designsystem.components.TangleListItemLeading
import com.velnoro.p3.ui.designsystem.components.TangleListItemTrailing

internal object CombineDetailSheetComposables {
    val lazyItemLambda: @Composable (LazyItemScope) -> Unit = { CombineTracksLoading() }
    val columnLambda: @Composable (ColumnScope) -> Unit = {
        TangleListItem(
            title = "Loading tracks",
            leading = TangleListItemLeading.Loading,
            trailing = TangleListItemTrailing.None,
        )
    }
}
