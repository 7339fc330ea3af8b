/*
 * Pairs a button's action kind with its label; primary defaults to false.
 */
package com.velnoro.p3.ui.shell.compact.combine

import androidx.compose.runtime.Immutable

@Immutable
data class MatchCheckButtonUiModel(
    val kind: MatchCheckActionKind,
    val label: String,
    val primary: Boolean = false,
)
