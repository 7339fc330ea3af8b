/*
 * Describes how one OAuth source is presented and connected in settings: its kind and type,
 * display texts, icons and the URL it opens. tagTypeLabel defaults to "playlists" and
 * connectSurface defaults to Browser unless a caller overrides them.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.ui.graphics.vector.ImageVector
import com.velnoro.music.ui.designsystem.icons.SourceIcon
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.ui.shell.sourcecontract.SourceConnectSurface

data class SettingsOAuthSourcePresentation(
    val sourceKind: SourceKind,
    val sourceType: SourceType,
    val platformName: String,
    val connectTitle: String,
    val connectSubtitle: String,
    val connectButtonText: String,
    val connectSourceIcon: SourceIcon,
    val connectButtonIcon: ImageVector,
    val openSourceUrl: String,
    val tagTypeLabel: String = "playlists",
    val connectSurface: SourceConnectSurface = SourceConnectSurface.Browser,
)
