package com.velnoro.p3.ui.shell.compact.refresh

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Compact-shell loading mark for pull-to-refresh. [active] is not read. */
@Composable
fun CompactLoadingMark(
    modifier: Modifier = Modifier,
    active: Boolean = false,
) = CompactLoadingMarkInCompose(modifier)
