/*
 * Shows a compact confirmation dialog when a pending playlist assignment contains tracks already
 * in the playlist. The public composable builds the message from the duplicate ids and track
 * titles, then wires the footer so "Don’t add" is the primary button and "Add anyway" calls
 * onAddAnyway. One remembered FocusRequester is shared by the primary button's modifier and the
 * private content, which requests focus once on entry.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

@Composable
fun PlaylistDuplicateConfirmationDialog(
    assignment: PendingPlaylistAssignment,
    onDismiss: () -> Unit,
    onAddAnyway: () -> Unit,
) {
    val duplicateCount = assignment.duplicateTrackIds.size
    val playlistName = assignment.playlist.name
    // Only the one-duplicate branch calls single(), which is safe because size is 1 there; a
    // missing title falls back to "This track". With 3 duplicates the text starts "3 of these
    // tracks".
    val message = if (duplicateCount == 1) {
        val title = assignment.trackTitles[assignment.duplicateTrackIds.single()] ?: "This track"
        "“$title” is already in your “$playlistName” playlist."
    } else {
        "$duplicateCount of these tracks are already in your “$playlistName” playlist."
    }
    // Remembered so recomposition keeps the same requester attached to the primary button.
    val primaryFocusRequester = remember { FocusRequester() }
    TangleDialog(
        header = TangleDialogHeader("Already added"),
        onDismiss = onDismiss,
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = "Don’t add",
            onPrimary = onDismiss,
            dismissLabel = "Add anyway",
            onDismiss = onAddAnyway,
            primaryModifier = Modifier.focusRequester(primaryFocusRequester),
        ),
    ) {
        DuplicateConfirmationContent(message, primaryFocusRequester)
    }
}

@Composable
private fun DuplicateConfirmationContent(
    label: String,
    primaryFocusRequester: FocusRequester,
) {
    // Keyed on Unit, so focus is requested once per entry into composition.
    LaunchedEffect(Unit) {
        primaryFocusRequester.requestFocus()
    }
    TangleText(
        text = label,
        style = TangleDesignSystem.typography.body(),
        color = DesignColors.DarkTheme.DarkPrimary.tone4,
    )
}
