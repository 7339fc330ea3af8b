/*
 * Renders the music-server settings area: a card for each connected server, plus the dialogs for
 * connecting, disconnecting, confirming a whole-library import and following a browser sign-in.
 * Every function draws from a state object passed in and reports taps only through the callbacks
 * in the actions objects, so screen state lives outside these functions. cardStateFor turns a
 * MusicServerRow into one MusicServerCardState, and the card uses that one value for both its
 * message and its main button. The connect dialog holds only the typed password; it moves from the
 * address step to the details step and gives way to the sign-in dialog when a sign-in has no
 * source yet.
 */
package com.velnoro.app.ui.screens.sources.musicservers

import androidx.compose.foundation.border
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.velnoro.app.BrowserLauncher
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceKindMapper
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcon
import com.velnoro.p3.ui.designsystem.components.RadioCardWithText
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooterLayout
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleKeyboardOptions
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.tangleSpinner
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.testtags.TestTags
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicProfile
import kotlin.time.Instant

/**
 * Lays out the cards one after another with the connect button last, so the button stays reachable
 * however many servers are listed.
 */
@Composable
fun MusicServersContent(
    state: MusicServersScreenState,
    now: Instant,
    actions: MusicServersActions,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("settings:music-servers"),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space16),
        horizontalAlignment = Alignment.Start,
    ) {
        // Both checks are needed: while loading with no rows yet, neither the empty message nor
        // any card shows, only the connect button.
        if (state.servers.isEmpty() && !state.isLoading) {
            SecondaryText("No music servers yet.")
        }
        // settingsOpenFor holds one source id, so at most one card gets settingsOpen = true at a
        // time.
        state.servers.forEach { server ->
            MusicServerCard(
                row = server,
                now = now,
                settingsOpen = state.settingsOpenFor == server.source.id,
                actions = actions,
            )
        }
        // Drawn in every state, loading or not, so a new server can always be added from here.
        TangleButton(
            label = "Connect a music server",
            onClick = actions.onConnect,
            modifier = Modifier.testTag("settings:music-servers:connect"),
            appearance = TangleButtonAppearance.Tonal,
            tone = TangleButtonTone.Neutral,
            leadingIcon = AppIcons.plus,
            trailingIcon = null,
        )
    }
}

/**
 * Builds one card: an icon and host header, a status line, a message picked by cardStateFor, a row
 * of buttons, and then the ownership settings when they are open. The test tag comes from the host
 * alone, so two rows with the same host share a tag.
 */
@Composable
private fun MusicServerCard(
    row: MusicServerRow,
    now: Instant,
    settingsOpen: Boolean,
    actions: MusicServersActions,
) {
    val spacing = TangleDesignSystem.spacing
    val shape = RoundedCornerShape(TangleDesignSystem.radii.card)

    // clip comes before border so the content is cut to the rounded shape, and padding comes after
    // border so the hairline sits on the card's edge, not inside the padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(
                width = TangleDesignSystem.strokes.hairline,
                color = DesignColors.AccentTheme.AccentPrimary.tone2,
                shape = shape,
            )
            .padding(spacing.space16)
            .testTag(TestTags.musicServerCard(row.source.host)),
        verticalArrangement = Arrangement.spacedBy(spacing.space12),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.space8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // row.profile is nullable, so toSourceKind can be handed a null serverType here.
            TangleSourceIcon(
                kind = SourceKindMapper.toSourceKind(row.profile?.serverType),
                modifier = Modifier.size(spacing.space20),
            )
            // weight(1f, fill = false) lets a long host name shrink within the row, while a short
            // one keeps only the width it needs.
            TangleText(
                text = row.source.host,
                style = TangleDesignSystem.typography.titleStyle,
                color = DesignColors.DarkTheme.DarkPrimary.tone1,
                modifier = Modifier
                    .weight(1f, fill = false)
                    .semantics { heading() },
            )
        }
        SecondaryText(MusicServerTexts.statusLine(row))

        // Computed once and read by both the message below and the button row, so the text and the
        // main action always describe the same state.
        val state = cardStateFor(row)
        when (state) {
            MusicServerCardState.AnotherDevice ->
                SecondaryText(
                    "Your tracks are here. To play them and sync on this device, sign in once more: " +
                        "logins stay on the device you enter them on.",
                )
            MusicServerCardState.LoginRejected ->
                ErrorText(
                    "The server turned down the password. It may have changed. Nothing syncs until you sign in again.",
                )
            // Shows progress out of syncTotal; this state only arises while syncing with no
            // finished sync yet.
            MusicServerCardState.FirstSync ->
                SecondaryText(MusicServerTexts.addingProgress(row.syncDone, row.syncTotal))
            // Passes null when the server has never synced, so timeSince is only called with a
            // real timestamp.
            MusicServerCardState.Unreachable ->
                SecondaryText(
                    MusicServerTexts.unreachableMessage(row.lastSyncedAt?.let { timeSince(now, it) }),
                )
            // Empty is only reached after a finished sync with nothing counted; the wording
            // differs only for the Funkwhale profile, which also names uploads.
            MusicServerCardState.Empty -> {
                TangleText(
                    "Nothing of yours here yet",
                    style = TangleDesignSystem.typography.bodyStyle,
                    color = DesignColors.DarkTheme.DarkPrimary.tone1,
                )
                SecondaryText(
                    when {
                        row.profile is OpenSubsonicProfile.Funkwhale ->
                            "No uploads, favorites or playlists on this account. " +
                                "Anything you add on Funkwhale shows up at the next sync, " +
                                "and the server’s music is already in search."
                        else ->
                            "No favorites or playlists on this account. " +
                                "Anything you add on the server shows up at the next sync, " +
                                "and its music is already in search."
                    },
                )
            }
            MusicServerCardState.Synced -> {
                TangleText(
                    text = MusicServerTexts.keptItemsSummary(row),
                    style = TangleDesignSystem.typography.bodyStyle,
                    color = DesignColors.DarkTheme.DarkPrimary.tone1,
                )
                // The two parts are joined with " · ", for example "Not synced yet · other music
                // on this server is searchable" when lastSyncedAt is null and the account doesn't
                // own the library.
                val synced = row.lastSyncedAt?.let { "Synced ${timeSince(now, it)}" } ?: "Not synced yet"
                // ownsLibrary is nullable, so null counts as not owning, and a profile other than
                // PersonalServer always gets the searchable wording.
                val extra = if (
                    row.profile is OpenSubsonicProfile.PersonalServer &&
                    row.ownsLibrary == true
                ) {
                    "everything on this server is in your library"
                } else {
                    "other music on this server is searchable"
                }
                TangleText(
                    text = listOf(synced, extra).joinToString(" · "),
                    style = TangleDesignSystem.typography.captionStyle,
                    color = DesignColors.DarkTheme.DarkPrimary.tone4,
                )
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.space8),
        ) {
            // In both sign-in states the uploads button is hidden, so signing in is the only lead
            // action offered.
            val recovering = state == MusicServerCardState.AnotherDevice ||
                state == MusicServerCardState.LoginRejected
            // The first three branches give one primary button. Both sign-in states call
            // onSignInAgain, and "Try again" calls the same onSyncNow as "Sync now". FirstSync
            // lands in else; there syncing is true, so the button reads "Syncing…" and is
            // disabled.
            when {
                state == MusicServerCardState.AnotherDevice ->
                    CardButton("Sign in on this device", { actions.onSignInAgain(row) }, primary = true)
                state == MusicServerCardState.LoginRejected ->
                    CardButton("Sign in again", { actions.onSignInAgain(row) }, primary = true)
                state == MusicServerCardState.Unreachable ->
                    CardButton("Try again", { actions.onSyncNow(row) }, primary = true)
                else ->
                    CardButton(
                        label = if (row.syncing) "Syncing…" else "Sync now",
                        onClick = { actions.onSyncNow(row) },
                        enabled = !row.syncing,
                    )
            }
            // Offered only while uploads are missing and no sign-in recovery is pending.
            if (row.uploadsMissing && !recovering) {
                CardButton("Sign in to add your uploads", { actions.onAddUploads(row) })
            }
            // Needs isSignedIn, so an AnotherDevice card never shows Settings, because that state
            // means isSignedIn is false.
            if (row.profile is OpenSubsonicProfile.PersonalServer && row.isSignedIn) {
                CardButton("Settings", { actions.onToggleSettings(row) })
            }
            // Disconnect is offered in every state, including a failed login or an unreachable
            // server.
            CardButton("Disconnect", { actions.onDisconnect(row) })
        }

        // The panel only opens for the PersonalServer profile, and each choice goes straight to
        // onOwnsLibraryChange with this row.
        if (settingsOpen && row.profile is OpenSubsonicProfile.PersonalServer) {
            OwnershipSettings(row) { owns -> actions.onOwnsLibraryChange(row, owns) }
        }
    }
}

/**
 * Two radio cards that together show every value of ownsLibrary: true selects "Whole library",
 * while false and null both select "Favorites and playlists", because that card checks != true.
 */
@Composable
private fun OwnershipSettings(
    row: MusicServerRow,
    onOwnershipChange: (Boolean) -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    Column(
        modifier = Modifier.testTag("settings:music-servers:ownership"),
        verticalArrangement = Arrangement.spacedBy(spacing.space8),
        horizontalAlignment = Alignment.Start,
    ) {
        TangleText(
            "What Tangle adds",
            style = TangleDesignSystem.typography.titleStyle,
            color = DesignColors.DarkTheme.DarkPrimary.tone1,
        )
        RadioCardWithText(
            title = "Whole library",
            selected = row.ownsLibrary == true,
            onClick = { onOwnershipChange(true) },
            description = "Add the whole library, as files you own.",
        )
        RadioCardWithText(
            title = "Favorites and playlists",
            selected = row.ownsLibrary != true,
            onClick = { onOwnershipChange(false) },
            description = "Add only my favorites and my playlists. Search the rest.",
        )
        // The note gets whether the account now owns the library and the count of items found only
        // in the collection, so it can explain what switching to favorites would change.
        SecondaryText(
            MusicServerTexts.switchToFavoritesNote(
                hasOwnTracks = row.ownsLibrary == true,
                regainedAlternatives = row.counts.onlyInCollection,
            ),
        )
    }
}

/**
 * primary = true gives a Filled Brand button and the default gives a Tonal Neutral one; enabled is
 * true unless the caller passes false, as the sync button does while syncing.
 */
@Composable
private fun CardButton(label: String, onClick: () -> Unit, primary: Boolean = false, enabled: Boolean = true) {
    TangleButton(
        label = label,
        onClick = onClick,
        appearance = if (primary) TangleButtonAppearance.Filled else TangleButtonAppearance.Tonal,
        tone = if (primary) TangleButtonTone.Brand else TangleButtonTone.Neutral,
        leadingIcon = null,
        trailingIcon = null,
        enabled = enabled,
    )
}

/** Picks the status a server card shows; the checks run in order. */
fun cardStateFor(row: MusicServerRow): MusicServerCardState = when {
    // The order sets priority: a row not signed in on this device shows AnotherDevice even if its
    // login was also rejected or a sync is running.
    !row.isSignedIn -> MusicServerCardState.AnotherDevice
    row.isSignInRejected -> MusicServerCardState.LoginRejected
    // A first sync is a running sync with no lastSyncedAt; once a sync has finished, a running
    // sync falls through to the later checks.
    row.syncing && row.lastSyncedAt == null -> MusicServerCardState.FirstSync
    // Needs !syncing, so a row that is unreachable while a retry runs and has synced before passes
    // every check, including Empty, which also needs !syncing, and ends as Synced with a disabled
    // "Syncing…" button.
    row.isUnreachable && !row.syncing -> MusicServerCardState.Unreachable
    // Empty needs all four conditions: a finished sync, no counted items, no missing uploads and
    // no sync running. A row with missing uploads stays Synced so its uploads button stays in
    // view.
    row.lastSyncedAt != null && row.counts.isEmpty && !row.uploadsMissing && !row.syncing ->
        MusicServerCardState.Empty
    else -> MusicServerCardState.Synced
}

/**
 * Shows one line for each note that removalNotes builds from the counts, then a closing line.
 * Cancel and a dismiss request outside the dialog both call onDismiss, and the red primary button
 * calls onDisconnect.
 */
@Composable
fun MusicServerDisconnectDialog(
    serverName: String,
    counts: MusicServerCounts,
    onDisconnect: () -> Unit,
    onDismiss: () -> Unit,
) {
    TangleDialog(
        header = TangleDialogHeader(
            title = MusicServerTexts.disconnectPrompt(serverName),
            subtitle = "Tangle stops syncing this server and forgets the login.",
        ),
        onDismissRequest = onDismiss,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = "Disconnect",
            onPrimary = onDisconnect,
            primaryDestructive = true,
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
        ),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
            horizontalAlignment = Alignment.Start,
        ) {
            MusicServerTexts.removalNotes(counts).forEach { note ->
                TangleText(
                    text = note,
                    style = TangleDesignSystem.typography.bodyStyle,
                    color = DesignColors.DarkTheme.DarkPrimary.tone1,
                )
            }
            SecondaryText("The music on the server isn’t touched.")
        }
    }
}

/**
 * Has no body (bodyMode None); trackCount feeds both the subtitle estimate and the label of the
 * confirming button, so the two always show the same number.
 */
@Composable
fun MusicServerWholeLibraryDialog(
    confirmation: WholeLibraryConfirmation,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    TangleDialog(
        header = TangleDialogHeader(
            title = "Add the whole library?",
            subtitle = MusicServerTexts.wholeLibraryNote(
                accountName = confirmation.source.host,
                estimatedTrackCount = confirmation.trackCount,
            ),
        ),
        onDismissRequest = onDismiss,
        bodyMode = TangleDialogBodyMode.None,
        footer = TangleDialogFooter(
            primaryLabel = MusicServerTexts.addCountLabel(confirmation.trackCount),
            onPrimary = onConfirm,
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
        ),
    )
}

/**
 * Shows the Funkwhale browser sign-in while it is waiting, and why it did not
 * finish once it has failed.
 */
@Composable
fun FunkwhaleSignInDialog(
    state: FunkwhaleSignInState,
    actions: FunkwhaleSignInActions,
) {
    // Any phase other than Waiting is drawn as the failure view: its title, footer and body all
    // switch on this one flag.
    val waiting = state.phase == FunkwhaleSignInPhase.Waiting
    TangleDialog(
        header = TangleDialogHeader(
            title = if (waiting) "Sign in to Funkwhale" else "Sign-in didn’t finish",
        ),
        onDismissRequest = if (waiting) actions.onCancel else actions.onDismiss,
        width = TangleDialogWidth.Standard,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = if (waiting) {
            // While waiting, the main button reopens the browser page, and both Cancel and a
            // dismiss request call onCancel.
            TangleDialogFooter(
                primaryLabel = "Open the page again",
                onPrimary = actions.onOpenAgain,
                dismissLabel = "Cancel",
                onDismiss = actions.onCancel,
            )
        } else {
            // With no source, meaning the server isn't connected yet, dismissing goes on with the
            // connection without uploads; with a source, it just closes the dialog.
            TangleDialogFooter(
                primaryLabel = "Try again",
                onPrimary = actions.onTryAgain,
                dismissLabel = if (state.source == null) "Continue without uploads" else "Cancel",
                onDismiss = if (state.source == null) actions.onContinueWithoutUploads
                                    else actions.onDismiss,
                primaryModifier = Modifier.testTag("music-server-sign-in:try-again"),
            )
        },
    ) {
        if (waiting) {
            Row(
                modifier = Modifier.fillMaxWidth().testTag("music-server-sign-in:waiting"),
                horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner's contentDescription matches the visible text beside it, so a screen
                // reader says the same thing.
                tangleSpinner(size = TangleIconSize.Icon20, contentDescription = "Waiting for your browser…")
                Column(
                    verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space4),
                    horizontalAlignment = Alignment.Start,
                ) {
                    TangleText(
                        "Waiting for your browser…",
                        style = TangleDesignSystem.typography.bodyStyle,
                        color = DesignColors.DarkTheme.DarkPrimary.tone1,
                    )
                    SecondaryText(MusicServerTexts.approvePrompt(state.host))
                }
            }
        } else {
            // The failure body is built from the host and isOtherAccount, so it can tell a sign-in
            // to a different account apart from one that didn't finish.
            SecondaryText(MusicServerTexts.accountMismatchNote(state.host, state.isOtherAccount))
        }
    }
}

/**
 * Picks one of four footers and one of two bodies from the connect state, and shares one submit
 * rule between the password field's keyboard action and the footer button. The early return below
 * comes after the remember call, so the typed password survives while the sign-in dialog stands
 * in; moving remember after the return would lose it.
 */
@Composable
fun MusicServerConnectDialog(
    state: MusicServerConnectState,
    actions: MusicServerConnectActions,
    /** The Funkwhale account sign-in that is in flight or just failed, if any. */
    signIn: FunkwhaleSignInState? = null,
    signInActions: FunkwhaleSignInActions? = null,
) {
    // Kept only while this dialog is in the composition.
    var password by remember { mutableStateOf("") }

    // A sign-in for a server that has no source yet takes the place of this dialog.
    if (signIn != null && signIn.source == null && signInActions != null) {
        FunkwhaleSignInDialog(signIn, signInActions)
        return
    }

    // Both conditions are needed: a Details step with no server still shows the address step.
    val showDetails = (state.step == MusicServerConnectStep.Details) && (state.server != null)
    // Submitting from the keyboard checks the same canSubmitCredentials rule that enables the
    // footer button, so the IME action can't send what the button wouldn't.
    val submit = {
        if (state.canSubmitCredentials(password)) actions.onConnect(password)
    }
    // The footer branches are checked in order: the details step first, then Bandcamp, then
    // already connected accounts, and otherwise "Continue".
    val footer = when {
        showDetails ->
            TangleDialogFooter(
                primaryLabel = run {
                    // For the Funkwhale profile in token fallback with a blank token the label is
                    // "Continue without uploads"; with a token typed it is "Connect". Without
                    // fallback it is "Sign in to Funkwhale", and every other profile gets
                    // "Connect".
                    val server = state.server
                    val needsToken = (server?.profile is OpenSubsonicProfile.Funkwhale) &&
                        (state.isTokenFallback && state.funkwhaleToken.isBlank())
                    when {
                        needsToken -> "Continue without uploads"
                        (server != null) && (server.profile is OpenSubsonicProfile.Funkwhale) &&
                            !state.isTokenFallback ->
                            "Sign in to Funkwhale"
                        else -> "Connect"
                    }
                },
                onPrimary = submit,
                primaryEnabled = state.canSubmitCredentials(password),
                primaryLoading = state.isConnecting,
                dismissLabel = "Cancel",
                onDismiss = actions.onCancel,
                backLabel = if (!state.isReconnecting) "Back" else null,
                onBack = if (!state.isReconnecting) actions.onBack else null,
                primaryModifier = Modifier.testTag("music-server-connect:submit"),
            )
        // Once the address is found to be Bandcamp, the main action leaves this flow for the
        // Bandcamp settings.
        state.isBandcamp ->
            TangleDialogFooter(
                primaryLabel = "Open Bandcamp settings",
                onPrimary = actions.onOpenBandcamp,
                dismissLabel = "Cancel",
                onDismiss = actions.onCancel,
            )
        // When the address matches accounts that are already connected, the main action adds
        // another account rather than detecting the server again.
        state.existingAccounts.isNotEmpty() ->
            TangleDialogFooter(
                primaryLabel = "Add another account",
                onPrimary = actions.onAddAnotherAccount,
                dismissLabel = "Cancel",
                onDismiss = actions.onCancel,
            )
        else ->
            TangleDialogFooter(
                primaryLabel = "Continue",
                onPrimary = actions.onContinue,
                primaryEnabled = state.canConnect,
                primaryLoading = state.isDetecting,
                dismissLabel = "Cancel",
                onDismiss = actions.onCancel,
                primaryModifier = Modifier.testTag("music-server-connect:continue"),
            )
    }

    // The subtitle is dropped on the details step, where ServerDetails shows the server's own
    // heading instead.
    TangleDialog(
        header = TangleDialogHeader(
            title = "Connect a music server",
            subtitle = if (showDetails)
                null
            else
                "Funkwhale, Navidrome, Ampache and other servers that speak OpenSubsonic. " +
                    "Tangle adds the music that’s yours and searches the rest.",
        ),
        onDismissRequest = actions.onCancel,
        width = TangleDialogWidth.Standard,
        bodyMode = TangleDialogBodyMode.Inset,
        layout = if (showDetails && !state.isReconnecting)
            TangleDialogFooterLayout.Wizard
        else
            TangleDialogFooterLayout.Standard,
        footer = footer,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("music-server-connect:dialog"),
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space16),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only one step is shown at a time; the password is passed down with a setter so the
            // remembered value stays in this function.
            if (showDetails) {
                ServerDetails(state, password, { password = it }, actions, submit)
            } else {
                AddressStep(state, actions)
            }
        }
    }
}

/**
 * The address field is locked while detection runs, and the keyboard action calls the same
 * onContinue as the footer. Any error shows here, whatever field it belongs to.
 */
@Composable
private fun AddressStep(state: MusicServerConnectState, actions: MusicServerConnectActions) {
    TangleInputText(
        value = state.address,
        onValueChange = actions.onAddressChange,
        onClear = { actions.onAddressChange("") },
        placeholder = "music.example.org",
        leadingText = TangleLeadingText.DefaultMedium,
        modifier = Modifier.testTag("music-server-connect:address"),
        label = "Server address",
        supportingText = if (state.isDetecting) "Checking the server…" else null,
        enabled = !state.isDetecting,
        keyboardOptions = TangleKeyboardOptions.AsciiOptions,
        onImeAction = actions.onContinue,
    )

    state.error?.let { ErrorText(MusicServerTexts.connectErrorMessage(it)) }
    if (state.isBandcamp) {
        SecondaryText("That’s Bandcamp. Your purchases come in through your Bandcamp source; its settings have the music-server switch.")
    }
    val server = state.server
    // The note and the open buttons need a detected server as well as matching accounts, since the
    // message names the server's host.
    if (state.existingAccounts.isNotEmpty() && server != null) {
        SecondaryText(MusicServerTexts.alreadyConnectedMessage(MusicServerTexts.hostOf(server.url), state.existingAccounts))
        // One small button for each existing account, each opening that account through
        // onOpenExisting.
        state.existingAccounts.forEach { account ->
            TangleButton(
                label = MusicServerTexts.openSourceLabel(account),
                onClick = { actions.onOpenExisting(account) },
                size = TangleButtonSize.Small,
                appearance = TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Neutral,
                leadingIcon = null,
                trailingIcon = null,
            )
        }
    }
}

/**
 * The caller only renders this once a server is set, so the return here gives a non-null server
 * and draws nothing if it is missing. Errors are split by fieldFor: password errors go under the
 * password field, token errors inside the profile fields, and address errors at the end.
 */
@Composable
private fun ServerDetails(
    state: MusicServerConnectState,
    password: String,
    onPasswordChange: (String) -> Unit,
    actions: MusicServerConnectActions,
    onSubmit: () -> Unit,
) {
    val server = state.server ?: return
    val profile = server.profile
    val spacing = TangleDesignSystem.spacing

    Column(verticalArrangement = Arrangement.spacedBy(spacing.space4), horizontalAlignment = Alignment.Start) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.space8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TangleSourceIcon(
                kind = SourceKindMapper.toSourceKind(profile.serverType),
                modifier = Modifier.size(spacing.space16),
            )
            TangleText(
                text = MusicServerTexts.sourceSubtitle(server),
                style = TangleDesignSystem.typography.titleStyle,
                color = DesignColors.DarkTheme.DarkPrimary.tone1,
            )
        }
        SecondaryText(MusicServerTexts.profileDescription(profile))
    }

    // The username is locked while reconnecting as well as while connecting, so a reconnect keeps
    // the same account name.
    TangleInputText(
        value = state.username,
        onValueChange = actions.onUsernameChange,
        onClear = { actions.onUsernameChange("") },
        placeholder = "Username",
        leadingText = TangleLeadingText.DefaultMedium,
        modifier = Modifier.testTag("music-server-connect:username"),
        label = "Username",
        enabled = !state.isConnecting && !state.isReconnecting,
        keyboardOptions = TangleKeyboardOptions.AsciiOptions,
    )

    val passwordLabel = when (profile) {
        is OpenSubsonicProfile.Funkwhale -> "Subsonic password"
        else -> "Password"
    }
    // This when is used as a value and has no else, so its branches must cover every kind of
    // profile; PersonalServer gets no helper text.
    val passwordHelper = when (profile) {
        is OpenSubsonicProfile.Funkwhale -> "Not your login password. In Funkwhale: Settings › Subsonic API password."
        OpenSubsonicProfile.Bandcamp -> "Your Subsonic login from Bandcamp’s fan settings."
        is OpenSubsonicProfile.PersonalServer -> null
    }
    // The keyboard action runs the same guarded submit as the footer's main button.
    TangleInputText(
        value = password,
        onValueChange = onPasswordChange,
        onClear = { onPasswordChange("") },
        placeholder = passwordLabel,
        leadingText = TangleLeadingText.DefaultMedium,
        modifier = Modifier.testTag("music-server-connect:password"),
        label = passwordLabel,
        supportingText = passwordHelper,
        enabled = !state.isConnecting,
        isPassword = true,
        keyboardOptions = TangleKeyboardOptions.AsciiOptions,
        onImeAction = onSubmit,
    )
    state.error
        ?.takeIf { fieldFor(it) == MusicServerErrorField.Password }
        ?.let { ErrorText(MusicServerTexts.connectErrorMessage(it)) }

    // Only the Funkwhale and PersonalServer profiles add fields; Bandcamp adds nothing after the
    // password.
    when (profile) {
        is OpenSubsonicProfile.Funkwhale -> FunkwhaleFields(state, server.url, actions)
        is OpenSubsonicProfile.PersonalServer -> OwnershipQuestion(state, actions)
        OpenSubsonicProfile.Bandcamp -> Unit
    }

    state.error
        ?.takeIf { fieldFor(it) == MusicServerErrorField.Address }
        ?.let { ErrorText(MusicServerTexts.connectErrorMessage(it)) }
}

/**
 * The token field appears only in token fallback, but a token error is shown whether or not the
 * field is visible. The bullet list comes from libraryLabels, one line for each label.
 */
@Composable
private fun FunkwhaleFields(
    state: MusicServerConnectState,
    url: String,
    actions: MusicServerConnectActions,
) {
    val spacing = TangleDesignSystem.spacing

    if (state.isTokenFallback) FunkwhaleTokenField(state, url, actions)
    state.error
        ?.takeIf { fieldFor(it) == MusicServerErrorField.Token }
        ?.let { ErrorText(MusicServerTexts.connectErrorMessage(it)) }

    Column(verticalArrangement = Arrangement.spacedBy(spacing.space4), horizontalAlignment = Alignment.Start) {
        TangleText(
            "What Tangle adds",
            style = TangleDesignSystem.typography.titleStyle,
            color = DesignColors.DarkTheme.DarkPrimary.tone1,
        )
        MusicServerTexts.libraryLabels.forEach { label ->
            TangleText(
                "• $label",
                style = TangleDesignSystem.typography.bodyStyle,
                color = DesignColors.DarkTheme.DarkPrimary.tone1,
            )
        }
        SecondaryText("Other music on this server shows up in search and “Also available on”, never in your library.")
    }
}

/**
 * Explains that browser sign-in was blocked for this host, then asks for an access token, masked
 * like a password and locked while connecting.
 */
@Composable
private fun FunkwhaleTokenField(
    state: MusicServerConnectState,
    url: String,
    actions: MusicServerConnectActions,
) {
    SecondaryText(MusicServerTexts.browserSignInBlocked(MusicServerTexts.hostOf(url)))
    TangleInputText(
        value = state.funkwhaleToken,
        onValueChange = actions.onTokenChange,
        onClear = { actions.onTokenChange("") },
        placeholder = "Access token",
        leadingText = TangleLeadingText.DefaultMedium,
        modifier = Modifier.testTag("music-server-connect:token"),
        label = "Access token",
        supportingText = "Lets Tangle tell your uploads apart. " +
            "In Funkwhale: Settings › Applications › Register a new application, then copy its access token here.",
        enabled = !state.isConnecting,
        isPassword = true,
        keyboardOptions = TangleKeyboardOptions.AsciiOptions,
    )

    // Opens the server's page for registering a new application.
    TangleButton(
        label = "Open Funkwhale settings",
        onClick = { BrowserLauncher.openUrl("$url/settings/applications/new") },
        size = TangleButtonSize.Small,
        appearance = TangleButtonAppearance.Link,
        tone = TangleButtonTone.Neutral,
        leadingIcon = null,
        trailingIcon = AppIcons.arrowSquareOut,
    )
}

/**
 * Unlike OwnershipSettings, a null ownsLibrary here selects neither card, because each card checks
 * for its own exact value.
 */
@Composable
private fun OwnershipQuestion(state: MusicServerConnectState, actions: MusicServerConnectActions) {
    Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8), horizontalAlignment = Alignment.Start) {
        TangleText(
            "Is the music on this server yours?",
            style = TangleDesignSystem.typography.titleStyle,
            color = DesignColors.DarkTheme.DarkPrimary.tone1,
        )
        RadioCardWithText(
            title = "Yes, it’s my music",
            selected = state.ownsLibrary == true,
            onClick = { actions.onOwnsLibraryChange(true) },
            description = "Add the whole library, as files you own.",
            testTag = "music-server-connect:owns-yes",
        )
        RadioCardWithText(
            title = "No, I just listen here",
            selected = state.ownsLibrary == false,
            onClick = { actions.onOwnsLibraryChange(false) },
            description = "Add only my favorites and my playlists. Search the rest.",
            testTag = "music-server-connect:owns-no",
        )
    }
}

/**
 * Public so other screens can show an error line in the same caption style and tertiary colour.
 */
@Composable
fun ErrorText(text: String) {
    TangleText(
        text = text,
        style = TangleDesignSystem.typography.captionStyle,
        color = DesignColors.DarkTheme.DarkTertiary.tone3,
    )
}

/**
 * Used throughout this file for secondary text in body style with the muted tone4 colour.
 */
@Composable
private fun SecondaryText(text: String) {
    TangleText(
        text = text,
        style = TangleDesignSystem.typography.bodyStyle,
        color = DesignColors.DarkTheme.DarkPrimary.tone4,
    )
}
