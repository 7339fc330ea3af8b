/*
 * Stand-in for com.adamglin:phosphor-icon (the Phosphor icon set for Compose), which no Maven registry serves.
 * PhosphorIcons and its styles (Regular, Fill, Bold) hold only the icons this program uses; each icon is a plain
 * placeholder: one solid shape (an outline for Regular), picked from the icon's name so neighbours differ.
 */
package com.adamglin

/** Root of the icon set: reach a style as PhosphorIcons.Regular, .Fill or .Bold. */
object PhosphorIcons
