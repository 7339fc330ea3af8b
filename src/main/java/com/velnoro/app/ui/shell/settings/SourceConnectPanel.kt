/*
 * Draws a Settings card for connecting a music source and fills the card's body according to the
 * chosen state. The action's text, click handler, enabled flag and icon, together with the sync
 * flag and footnote, go to renderConnectCard. Its content slot calls SourceConnectContent with the
 * same state and action. That body shows nothing, a Bandcamp username row with its own button, or
 * a Rekordbox library path field.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.music.ui.designsystem.icons.SourceIcon
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.player.ui.components.PanelCardAction

/**
 * Source-connect panel inside Settings. Renders the connect card via
 * [SettingsSourceConnectCard.renderConnectCard]; the state variant selects
 * which optional body renders below it.
 */
@Composable
fun SourceConnectPanel(
    title: String,
    subtitle: String,
    kind: SourceKind,
    sourceIcon: SourceIcon,
    action: PanelCardAction,
    modifier: Modifier = Modifier,
    state: SourceConnectState = SourceConnectState.None,
    isSyncing: Boolean = false,
    footnote: String? = null,
    syncLabel: String? = null,
) {
    // These locals hold the same values as the parameters, so the card options and the content
    // lambda both read one action, state and sync flag.
    val effectiveAction = action
    val effectiveState = state
    val effectiveIsSyncing = isSyncing
    // The flag for showing the primary action in the content is true only for the Bandcamp state,
    // because that body draws its own primary button beside the username field.
    renderConnectCard(
        title = title,
        subtitle = subtitle,
        kind = kind,
        buttonLabel = effectiveAction.text,
        onPrimaryClick = effectiveAction.onClick,
        modifier = modifier,
        options = SettingsSourceConnectCardOptions(
            primaryActionEnabled = effectiveAction.enabled,
            primaryActionLeadingIcon = effectiveAction.icon,
            isSyncing = isSyncing,
            footnote = footnote,
            showPrimaryActionInContent = state is SourceConnectState.Bandcamp,
        ),
        content = {
            SourceConnectContent(
                state = effectiveState,
                action = effectiveAction,
                isSyncing = effectiveIsSyncing,
                scope = this,
            )
        },
    )
}

/**
 * The card's content receiver is passed in as scope, so the Bandcamp row can run inside
 * ColumnScope.
 */
@Composable
private fun SourceConnectContent(
    state: SourceConnectState,
    action: PanelCardAction,
    isSyncing: Boolean,
    scope: ColumnScope,
) {
    when (state) {
        // With no extra state the card body stays empty.
        SourceConnectState.None -> Unit
        is SourceConnectState.Bandcamp -> with(scope) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12),
                verticalAlignment = Alignment.Top,
            ) {
                // Modifier.weight(1f) lets the field fill the row width the button leaves over.
                // Enter runs the action only when the button would accept a click. For example,
                // enabled true with isSyncing true does nothing.
                renderBandcampUsernameField(
                    value = state.username,
                    onValueChange = state.onUsernameChange,
                    modifier = Modifier.weight(1f),
                    onEnterPressed = { if (action.enabled && !isSyncing) action.onClick() },
                )
                // This button uses the same action as the Enter key, so both paths trigger one
                // connect handler.
                renderPrimaryButton(
                    text = action.text,
                    onClick = action.onClick,
                    vector = action.icon,
                    enabled = action.enabled,
                    isSyncing = isSyncing,
                )
            }
        }
        is SourceConnectState.RekordboxPath -> renderSourcePathField(
            text = state.libraryPath,
            onClick = state.onPickLibraryPathClick,
            isSelected = !state.isPlaceholder,
            label = "Library path",
        )
    }
}
