package com.velnoro.p3.ui.shell.compact.combine

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Shared item content for the combine review list, animated on placement changes.
internal val CombineReviewItemContent: @Composable LazyItemScope.() -> Unit =
    { CombineReviewItem(modifier = Modifier.animateItem()) }
