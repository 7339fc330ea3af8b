/*
 * Wraps a reason in a model; null, empty or whitespace-only input gives null.
 */
package com.velnoro.player.ui.shell.compact

fun createHiddenReason(reason: String?): HiddenReasonUiModel? =
    reason?.takeIf { it.isNotBlank() }?.let(::HiddenReasonUiModel)
