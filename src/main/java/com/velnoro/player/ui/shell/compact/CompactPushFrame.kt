/*
 * Groups an offset fraction, alpha and scale, with scale defaulting to 1f (unscaled).
 */
package com.velnoro.player.ui.shell.compact

data class CompactPushFrame(
  val offsetFraction: Float,
  val alpha: Float,
  val scale: Float = 1f
)
