package com.velnoro.p3.ui.shell.guest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.domain.guest.GuestCollection
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale

/**
 * Welcomes a guest to the host's [collection]. While it prompts for a source, each of the
 * collection's sources is offered: Bandcamp through [onConnectPlatform] (with the cookie of a
 * Bandcamp sign-in, which the dialog doesn't hold: null, and the Bandcamp page connects), the
 * others by their key through [onConnectSource]. Done and a click outside call [onDismiss].
 */
@Composable
fun GuestCollectionWelcomeDialog(
    collection: GuestCollection,
    onConnectPlatform: (String?) -> Unit,
    onConnectSource: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val prompt = collection.sourcePrompt
    TangleDialog(
        header = TangleDialogHeader(
            title = "Welcome to ${collection.hostName}\u2019s collection",
            subtitle = "${collection.trackCount} tracks shared with you." + if (prompt != null) " Connect a source to play them." else "",
        ),
        onDismiss = onDismiss,
        modifier = Modifier.testTag("guest-collection-welcome"),
        bodyMode = if (prompt.isNullOrEmpty()) TangleDialogBodyMode.None else TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(primaryLabel = "Done", onPrimary = onDismiss),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(SpacingScale.space8)) {
            prompt.orEmpty().forEach { key ->
                TangleButton(
                    label = "Connect ${sourceName(key)}",
                    onClick = { if (key == "bandcamp") onConnectPlatform(null) else onConnectSource(key) },
                    appearance = TangleButtonAppearance.Tonal,
                    leadingIcon = null,
                    trailingIcon = null,
                )
            }
        }
    }
}

private fun sourceName(key: String): String = when (key) {
    "bandcamp" -> "Bandcamp"
    "spotify" -> "Spotify"
    "applemusic" -> "Apple Music"
    "soundcloud" -> "SoundCloud"
    "discogs" -> "Discogs"
    else -> "your music folders"
}
