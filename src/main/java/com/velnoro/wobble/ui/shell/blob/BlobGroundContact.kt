/*
 * Holds solveContact's result: press clamped to 0..1, gap never negative.
 */
package com.velnoro.wobble.ui.shell.blob

internal data class BlobGroundContact(
    val press: Float,
    val gap: Float,
)
