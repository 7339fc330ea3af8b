/*
 * Provides a top-level isEnabled check that always returns false.
 */
package com.velnoro.player.ui.components

fun isEnabled(): Boolean = false
