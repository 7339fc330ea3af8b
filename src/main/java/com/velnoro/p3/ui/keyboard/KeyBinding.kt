/*
 * Pairs a key chord with the scope and intent it triggers.
 */
package com.velnoro.p3.ui.keyboard

data class KeyBinding(
    val chord: KeyChord,
    val scope: KeyScope,
    val intent: KeyIntent
)
