/*
 * Provides the mini player's modifier-taking composable slot, which draws nothing.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object MiniPlayerComposables {

    internal val modifierContent: @Composable (modifier: Modifier) -> Unit = { }
}
