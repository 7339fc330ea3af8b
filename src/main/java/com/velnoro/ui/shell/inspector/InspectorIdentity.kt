package com.velnoro.ui.shell.inspector

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velnoro.app.ui.shell.library.FittedArtwork
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcon
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleCallout
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleIconButton
import com.velnoro.p3.ui.designsystem.components.TangleIconButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TangleTooltip
import com.velnoro.p3.ui.designsystem.components.TangleTooltipArea
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** The sizes of the inspector's identity header: the track's artwork and the library's logo. */
object InspectorIdentity {
    val trackArtworkSize = 160.dp
    val heroSize = 200.dp
    val blurRadius = 32.dp
}

/**
 * The head of the inspector for what is selected: its artwork or icon, its name and the lines
 * under it, its stats, and for a track its metadata. A list's name can be renamed in place
 * ([editState]) and its notice and pending-sync action shown ([showDisclaimers]); a source whose
 * sign-in failed shows the error under its name, pulsing while [showAuthErrorPulse], and a click on
 * it calls [onAuthErrorClick].
 */
@Composable
fun InspectorIdentity(
    content: InspectorContent,
    modifier: Modifier = Modifier,
    showDisclaimers: Boolean = true,
    isEditButtonVisible: Boolean = false,
    onEdit: () -> Unit = {},
    editState: InspectorIdentityNameEditState? = null,
    pendingSyncState: (() -> Unit)? = null,
    isPendingSyncInProgress: Boolean = false,
    showAuthErrorPulse: Boolean = false,
    onAuthErrorClick: () -> Unit = {},
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    val centered = content is InspectorContent.Track || content is InspectorContent.Library
    Column(
        modifier = modifier.fillMaxWidth().testTag("inspector-identity"),
        verticalArrangement = Arrangement.spacedBy(spacing.space16),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = spacing.space24),
            verticalArrangement = Arrangement.spacedBy(spacing.space4),
            horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
        ) {
            val textAlign = if (centered) TextAlign.Center else TextAlign.Start
            when (content) {
                is InspectorContent.Track -> {
                    FittedArtwork(
                        image = content.artwork,
                        title = content.title,
                        canPlay = content.canPlay,
                        current = content.isPlaybackOpen,
                        playing = content.isPlaying,
                        loading = false,
                        onPlay = content.onPlaybackClick,
                        testTag = "inspector-identity-play",
                        enabled = true,
                        modifier = Modifier
                            .padding(bottom = spacing.space12)
                            .size(InspectorIdentity.trackArtworkSize)
                            .clip(RoundedCornerShape(TangleDesignSystem.radii.large)),
                    )
                    IdentityTitle(content.title, textAlign)
                    IdentityLine(content.artist, content.artistLinks)
                    IdentityLine(content.albumYear, content.albumLinks)
                }
                is InspectorContent.Library -> {
                    InspectorIdentitySingletons.content()
                    IdentityTitle("Library", textAlign)
                }
                is InspectorContent.Scope -> {
                    TangleIcon(icon = content.icon, contentDescription = null, size = TangleIconSize.Icon32)
                    IdentityTitle(content.title, textAlign)
                    IdentitySubtitle(content.subtitle)
                }
                is InspectorContent.Filter -> {
                    TangleIcon(icon = content.icon, contentDescription = null, size = TangleIconSize.Icon32)
                    IdentityTitle(content.name, textAlign)
                    content.badgeLabel?.let { IdentitySubtitle(it) }
                }
                is InspectorContent.Source -> {
                    TangleSourceIcon(kind = content.source, modifier = Modifier.size(32.dp))
                    IdentityTitle(content.name, textAlign)
                    if (content.authErrorSecondaryText.isNotBlank()) {
                        AuthError(content.authErrorSecondaryText, showAuthErrorPulse, onAuthErrorClick)
                    }
                }
                is InspectorContent.List -> {
                    TangleSourceIcon(kind = content.source, modifier = Modifier.size(32.dp))
                    ListName(content, isEditButtonVisible, onEdit, editState)
                    IdentitySubtitle(content.typeLabel)
                }
                is InspectorContent.Workspace -> IdentityTitle(content.title, textAlign)
            }
        }
        val stats = when (content) {
            is InspectorContent.Track -> content.stats
            is InspectorContent.Scope -> content.stats
            is InspectorContent.Source -> content.stats
            is InspectorContent.List -> content.stats
            is InspectorContent.Filter -> content.stats
            is InspectorContent.Library -> content.stats
            is InspectorContent.Workspace -> emptyList()
        }
        if (stats.isNotEmpty()) InspectorStatsRow(stats = stats)
        val disclaimer = (content as? InspectorContent.List)?.disclaimer
        if (showDisclaimers && disclaimer != null) {
            ListDisclaimer(disclaimer, pendingSyncState, isPendingSyncInProgress)
        }
        if (content is InspectorContent.Track && content.metadata.isNotEmpty()) {
            InspectorMeta(rows = content.metadata)
        }
    }
}

@Composable
private fun IdentityTitle(text: String, textAlign: TextAlign) {
    TangleText(
        text = text,
        modifier = Modifier.testTag("inspector-identity-title"),
        style = TangleDesignSystem.typography.uiXlBold.copy(textAlign = textAlign),
        color = DesignColors.DarkTheme.DarkPrimary.tone1,
    )
}

@Composable
private fun IdentitySubtitle(text: String) {
    TangleText(text = text, style = TangleDesignSystem.typography.body, color = DesignColors.DarkTheme.DarkPrimary.tone4)
}

/** [text], or its [links] (each searching for itself) where there are any. */
@Composable
private fun IdentityLine(text: String, links: List<InspectorSearchLink>) {
    if (links.isNotEmpty()) {
        InspectorSearchLinks(
            links = links,
            textStyle = TangleDesignSystem.typography.body,
            textColor = DesignColors.DarkTheme.DarkPrimary.tone4,
            horizontalArrangement = Arrangement.Center,
        )
    } else if (text.isNotBlank()) {
        IdentitySubtitle(text)
    }
}

@Composable
private fun AuthError(text: String, pulse: Boolean, onClick: () -> Unit) {
    val alpha = if (pulse) {
        val transition = rememberInfiniteTransition(label = "inspector-auth-error")
        val value by transition.animateFloat(
            initialValue = 1f,
            targetValue = 0.4f,
            animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
            label = "inspector-auth-error-alpha",
        )
        value
    } else {
        1f
    }
    TangleText(
        text = text,
        modifier = Modifier.alpha(alpha).tangleClickable(onClick = onClick).testTag("inspector-auth-error"),
        style = TangleDesignSystem.typography.body,
        color = DesignColors.Text.Status.error,
    )
}

/** The list's name, the rename field while [editState] is editing, and the edit button. */
@Composable
private fun ListName(
    content: InspectorContent.List,
    isEditButtonVisible: Boolean,
    onEdit: () -> Unit,
    editState: InspectorIdentityNameEditState?,
) {
    if (editState?.isEditing == true) {
        var name by remember(content.name) { mutableStateOf(content.name) }
        TangleInputText(
            value = name,
            onValueChange = { name = it },
            onClear = editState.onCancel,
            placeholder = content.name,
            accessibleLabel = "${content.typeLabel} name",
            modifier = Modifier.testTag("inspector-identity-rename"),
            onImeAction = { if (name.isNotBlank()) editState.onCommit(name.trim()) else editState.onCancel() },
        )
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8)) {
        IdentityTitle(content.name, TextAlign.Start)
        if (isEditButtonVisible) {
            val reason = content.renameDisabledReason
            TangleTooltipArea(tooltip = { TangleTooltip(reason ?: "Rename") }) {
                TangleIconButton(
                    onClick = onEdit,
                    modifier = Modifier.testTag("inspector-identity-edit"),
                    icon = AppIcons.notePencil(),
                    contentDescription = "Rename",
                    size = TangleIconButtonSize.ExtraSmall,
                    appearance = TangleButtonAppearance.Ghost,
                    tone = TangleButtonTone.Neutral,
                    enabled = reason == null,
                )
            }
        }
    }
}

@Composable
private fun ListDisclaimer(
    disclaimer: InspectorIdentityListDisclaimer,
    pendingSyncState: (() -> Unit)?,
    isPendingSyncInProgress: Boolean,
) {
    val spacing = TangleDesignSystem.spacing
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = spacing.space24),
        verticalArrangement = Arrangement.spacedBy(spacing.space8),
    ) {
        if (disclaimer.showCallout) TangleCallout(text = disclaimer.calloutText)
        disclaimer.pendingSyncLabel?.let { label ->
            TangleButton(
                label = label,
                onClick = { pendingSyncState?.invoke() },
                appearance = TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Neutral,
                loading = isPendingSyncInProgress,
                enabled = pendingSyncState != null || isPendingSyncInProgress,
                modifier = Modifier.testTag("inspector-identity-pending-sync"),
            )
            disclaimer.pendingSyncSecondaryText?.let { IdentitySubtitle(it) }
        }
    }
}
