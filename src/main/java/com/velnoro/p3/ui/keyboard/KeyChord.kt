/*
 * Describes one key plus per-modifier constraints; each pair of flags left false leaves that
 * modifier unchecked.
 */
package com.velnoro.p3.ui.keyboard

import androidx.compose.ui.input.key.Key

data class KeyChord(
    val key: Key,
    val requireShift: Boolean = false,
    val forbidShift: Boolean = false,
    val requireCtrlOrMeta: Boolean = false,
    val forbidCtrlOrMeta: Boolean = false,
    val requireAlt: Boolean = false,
    val forbidAlt: Boolean = false
)
