/*
 * Immutable snapshot of the state a sidebar row needs beyond its presentation: sync and warning
 * indicators, a counter, tree depth and colors, expand and edit state, drag state and leading
 * source kinds. Every field but presentation has a default, so callers set only what differs.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import com.velnoro.p3.ui.shell.sidebar.SidebarCounterIndicator

/**
 * Compose can skip recomposing a row whose model compares equal under data-class equality.
 */
@Immutable
public data class SidebarNavItemModel(
    public val presentation: SidebarRowPresentation,
    public val animateSyncingIcon: Boolean = false,
    public val showWarningIndicator: Boolean = false,
    public val counterIndicator: SidebarCounterIndicator = SidebarCounterIndicator.None,
    public val depth: Int = 0,
    public val treeColor: Color? = null,
    public val selectedTreeColor: Color = DesignColors.LightTheme.LightSecondary.tone4,
    public val hasChildren: Boolean = false,
    public val expanded: Boolean = false,
    public val editing: Boolean = false,
    public val editFieldTestTag: String? = null,
    public val dragInteraction: SidebarUiModel.DragInteraction = SidebarUiModel.DragInteraction.Normal,
    public val dragHoverItemId: String? = null,
    public val leadingSources: List<SourceKind> = emptyList(),
)
