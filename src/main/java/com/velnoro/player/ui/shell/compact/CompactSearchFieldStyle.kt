/*
 * Defines two fixed search-field presets and picks one by platform. Both presets are built once in
 * the companion object, so each getter returns the same shared instance on every call.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.tokens.Palettes

data class CompactSearchFieldStyle(
  val height: Dp,
  val shape: RoundedCornerShape,
  val fill: Color,
  val sidePadding: Dp,
  val gap: Dp,
  val fontSizeSp: Int,
  val lineHeightSp: Int,
  val filtersButtonFilled: Boolean,
  val filtersButtonSize: Dp,
) {
  companion object {
    /**
     * CircleShape gives fully rounded ends, and the filled filters button matches the 40dp field
     * height.
     */
    private val ANDROID_STYLE =
      CompactSearchFieldStyle(
        height = 40.dp,
        shape = CircleShape,
        fill = Palettes.BrandPalette.brandNeutral,
        sidePadding = 14.dp,
        gap = 8.dp,
        fontSizeSp = 15,
        lineHeightSp = 20,
        filtersButtonFilled = true,
        filtersButtonSize = 40.dp,
      )

    /**
     * Compared with the Android preset, this one is shorter at 36dp, uses larger text, and has an
     * unfilled filters button at 44dp, taller than the field itself.
     */
    private val WEB_STYLE =
      CompactSearchFieldStyle(
        height = 36.dp,
        shape = RoundedCornerShape(10.dp),
        fill = Color(118, 118, 128, 61),
        sidePadding = 8.dp,
        gap = 6.dp,
        fontSizeSp = 17,
        lineHeightSp = 22,
        filtersButtonFilled = false,
        filtersButtonSize = 44.dp,
      )

    fun androidStyle(): CompactSearchFieldStyle = ANDROID_STYLE

    fun webStyle(): CompactSearchFieldStyle = WEB_STYLE

    /**
     * Only CompactPlatform.Android gets the Android preset; every other value falls through to the
     * web preset.
     */
    fun forPlatform(platform: CompactPlatform): CompactSearchFieldStyle =
      if (platform == CompactPlatform.Android) androidStyle() else webStyle()
  }
}
