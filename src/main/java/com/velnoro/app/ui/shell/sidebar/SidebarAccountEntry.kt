/*
 * Builds the sidebar account footer from the view model's flows and swaps in a fixed demo identity
 * when the auth object is billing gated. On top of the footer it shows up to two of three dialogs.
 * The sheet-visibility flow shows either the registration dialog, when auth exists, or a plain
 * login dialog. A locally remembered flag drives the membership dialog. Each auth callback that
 * opens membership first calls closeLogin, then membership.showDialog, then sets the flag, so the
 * membership view model is primed before BecomeSupporterDialog composes.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.velnoro.p3.domain.sync.collection.CollectionSyncState
import com.velnoro.p3.ui.shell.auth.RegistrationDialog
import com.velnoro.app.ui.shell.library.LibrarySyncPolicy
import com.velnoro.payments.ui.shell.membership.DemoExtrasState
import com.velnoro.payments.ui.shell.membership.BecomeSupporterDialog
import org.koin.compose.koinInject

/**
 * Account entry of the sidebar. Renders [AccountFooter]; a tap forwards to [onClick] when signed in
 * and opens the login sheet otherwise. Also hosts the login sheet and the membership dialog.
 */
@Composable
fun SidebarAccountEntry(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: SidebarViewModel = koinInject(),
) {
    // Keyed on viewModel, so dispose runs when the entry leaves composition or a different view
    // model is injected. Either way the login sheet is closed rather than left visible with no
    // footer behind it.
    DisposableEffect(viewModel) {
        object : DisposableEffectResult {
            override fun dispose() {
                viewModel.closeLogin()
            }
        }
    }
    val uiState by viewModel.uiState.collectAsState()
    val auth = viewModel.auth
    // A null auth counts as a non-demo account.
    val isDemoAccount = auth?.isBillingGated ?: false
    val demoExtras by DemoExtrasState.demoActive.collectAsState()
    val membershipBusy by DemoExtrasState.membershipBusy.collectAsState()
    // For demo accounts uiState is ignored: signed-in follows demoActive, and the contribution
    // button needs demoActive true and membershipBusy false. For example, demoActive true with
    // busy true gives signed in but no button.
    val effectiveUiState = if (isDemoAccount) {
        AccountFooterUi(
            isSignedIn = demoExtras,
            name = "Demo account",
            email = "demo@example.invalid",
            showContributionButton = demoExtras && !membershipBusy,
        )
    } else {
        uiState
    }
    val dragState by viewModel.sheetVisible.collectAsState()
    val libraryPresentation by viewModel.library.uiState.collectAsState()
    val syncDebug by viewModel.collectionSync.debugStatus.collectAsState()
    // This merged state sets the footer's sync indicator and decides whether the sync label
    // becomes the subtitle.
    val combinedSyncState =
        LibrarySyncPolicy.resolveSyncState(
            status = libraryPresentation.cloudSyncStatus,
            rawState = syncDebug.syncState,
        )

    // Held with remember, so the flag resets to false when this entry leaves composition.
    var showMembershipDialog by remember { mutableStateOf(false) }

    AccountFooter(
        ui = effectiveUiState,
        onClick = {
            if (effectiveUiState.isSignedIn) {
                onClick()
            } else {
                viewModel.open()
            }
        },
        modifier = modifier,
        syncState = if (effectiveUiState.isSignedIn && !isDemoAccount) {
            // Only signed-in, non-demo accounts see a sync state; demo and signed-out footers get
            // Idle.
            combinedSyncState
        } else {
            CollectionSyncState.Idle
        },
        subtitle =
            if (effectiveUiState.isSignedIn && combinedSyncState.isActive) {
                // Unlike syncState above, this check does not exclude demo accounts, so it depends
                // only on signed-in status and whether the merged state is active.
                libraryPresentation.footerSyncLabel
            } else {
                null
            },
    )

    // The two dialog conditions exclude each other on auth, so at most one login surface shows at
    // a time.
    if (dragState && auth != null) {
        // Full auth menu while the login sheet is visible.
        RegistrationDialog(
            viewModel = auth,
            onDismiss = {
                showMembershipDialog = false
                viewModel.closeLogin()
            },
            onSubscribe = {
                viewModel.closeLogin()
                viewModel.membership.showDialog(signedIn = effectiveUiState.isSignedIn, signedInEmail = effectiveUiState.email)
                showMembershipDialog = true
            },
            onDone = {
                val prevAccount = viewModel.unpaidAccount
                viewModel.closeLogin()
                if (isDemoAccount && !DemoExtrasState.membershipBusy.value) {
                    // Demo session → show membership dialog for the demo address
                    viewModel.membership.showDialog(signedIn = true, signedInEmail = "demo@example.invalid")
                    // membershipBusy is read through .value when the callback fires, not from the
                    // state collected during composition.
                    showMembershipDialog = true
                } else if (!isDemoAccount && prevAccount != null) {
                    // Otherwise use the previous auth account
                    viewModel.membership.showDialog(signedIn = true, signedInEmail = prevAccount.email)
                    // With neither a demo session nor a previous unpaid account, onDone only
                    // closes the sheet and no membership dialog opens.
                    showMembershipDialog = true
                }
            },
            onRegistered = {
                val email = auth.state.value.email
                viewModel.closeLogin(true)
                viewModel.membership.showDialog(signedIn = true, signedInEmail = email)
                showMembershipDialog = true
            },
        )
    }
    if (dragState && auth == null) {
        // Without auth only a plain login dialog is shown.
        com.velnoro.p3.ui.designsystem.components.TangleDialog(
            header = com.velnoro.p3.ui.designsystem.components.TangleDialogHeader(
                title = "Log in",
                showDismissControl = true,
            ),
            onDismiss = { viewModel.closeLogin() },
            bodyMode = com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode.Inset,
            body = SidebarAccountEntryComposables.loginErrorLambda,
        )
    }

    if (showMembershipDialog) {
        // Shared by close and success, so the onboarding, prompt and membership state are reset on
        // every exit path.
        val handleClose: () -> Unit = {
            showMembershipDialog = false
            viewModel.onboarding?.reset()
            viewModel.membershipPrompt?.reset()
            viewModel.membership.reset()
        }
        // onSuccess also closes the login sheet, in case it was reopened while the membership
        // dialog was up.
        BecomeSupporterDialog(
            viewModel = viewModel.membership,
            onboarding = viewModel.onboarding,
            auth = viewModel.auth,
            onClose = handleClose,
            onSuccess = {
                handleClose()
                viewModel.closeLogin()
            },
            membership = viewModel.membershipPrompt,
            billingEvents = viewModel.billing,
        )
    }
}
