package com.velnoro.app.ui.shell.contextbar

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind

/** Identity-group content for one context bar. */
data class ContextIdentityModel(
  val title: String,
  val titleSuffix: String? = null,
  val titleSuffixTooltip: String? = null,
  val sources: List<SourceKind> = emptyList(),
  val vectorIcon: ImageVector? = null,
  val vectorIconTint: Color = DesignColors.LightTheme.LightPrimary.tone4,
  val syncLabel: String? = null,
  val syncIcon: ImageVector = AppIcons.arrowsClockwise,
  val syncInProgress: Boolean = false,
  val syncBlocked: Boolean = false,
)
