/*
 * Builds a static gallery that stacks labelled rows of account footer avatars and account footers,
 * each fed fixed sample names, emails and sync states. A single painter is loaded once at the top
 * and reused by every photo case. Each footer variant is drawn twice in one row, expanded and with
 * collapsed set, at the same 244.dp width. Every click handler is an empty lambda, so nothing here
 * changes state or responds to taps.
 */
package com.velnoro.app.ui.shell.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velnoro.p3.domain.sync.collection.CollectionSyncState
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.app.ui.shell.sidebar.AccountAvatarSize
import com.velnoro.app.ui.shell.sidebar.AccountFooter
import com.velnoro.app.ui.shell.sidebar.AccountFooterAvatar
import com.velnoro.app.ui.shell.sidebar.AccountFooterUi

import org.jetbrains.compose.resources.painterResource

import lanvera.composeapp.generated.resources.Res
import lanvera.composeapp.generated.resources.account_footer_preview

@Composable
fun AccountFooterGallery() {
    // This one painter is shared by every photo case below, in both avatar sizes and in both
    // footer states, so they all draw the same image.
    val photo = painterResource(Res.drawable.account_footer_preview)
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TangleText("Photo · initials · no name")
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The three calls step down from a name and painter, to a name only, to neither; the
            // second argument is null in all of them.
            AccountFooterAvatar("Sample User", null, painter = photo)
            AccountFooterAvatar("Sample User", null)
            AccountFooterAvatar(null, null)
        }
        TangleText("Page size (Settings Account)")
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // These repeat the three cases above with AccountAvatarSize.Page, so each input
            // appears in both sizes.
            AccountFooterAvatar("Sample User", null, painter = photo, size = AccountAvatarSize.Page)
            AccountFooterAvatar("Sample User", null, size = AccountAvatarSize.Page)
            AccountFooterAvatar(null, null, size = AccountAvatarSize.Page)
        }
        // The seven models cover these input sets: not signed in; name and email; name and email
        // with membershipInactive; email only; email only with membershipInactive; long name and
        // email text; and signed in with neither name nor email.
        val variants =
            listOf(
                AccountFooterUi(isSignedIn = false),
                AccountFooterUi(isSignedIn = true, name = "Sample User", email = "sample.user@mail.example"),
                AccountFooterUi(
                    isSignedIn = true,
                    name = "Sample User",
                    email = "sample.user@mail.example",
                    membershipInactive = true,
                ),
                AccountFooterUi(isSignedIn = true, email = "sample.user@mail.example"),
                AccountFooterUi(isSignedIn = true, email = "sample.user@mail.example", membershipInactive = true),
                AccountFooterUi(
                    isSignedIn = true,
                    name = "A very long account display name",
                    email = "a.long.email.address@example.com",
                ),
                AccountFooterUi(isSignedIn = true),
            )
        // Both calls in a row get the same model, width and no-op click, so collapsed is the only
        // difference between the left and right footers.
        variants.forEach { model ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                AccountFooter(
                    ui = model,
                    onClick = {},
                    modifier = Modifier.width(244.dp),
                )
                AccountFooter(
                    ui = model,
                    onClick = {},
                    collapsed = true,
                    modifier = Modifier.width(244.dp),
                )
            }
        }
        TangleText("Cloud library progress · determinate and indeterminate")
        // Pairs a sync state with a subtitle. The three InProgress entries all use 0.62f, so in
        // those rows only the label text changes.
        val syncVariants =
            listOf(
                CollectionSyncState.Indeterminate to "Updating library…",
                CollectionSyncState.InProgress(0.62f) to "Importing library…",
                CollectionSyncState.InProgress(0.62f) to "Saving changes…",
                CollectionSyncState.InProgress(0.62f) to "Saving artwork…",
            )
        // Each pair is destructured into the syncState and subtitle arguments. The footer model is
        // rebuilt inline with the same signed-in name and email on every row.
        syncVariants.forEach { (state, label) ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                AccountFooter(
                    ui = AccountFooterUi(isSignedIn = true, name = "Sample User", email = "sample.user@mail.example"),
                    onClick = {},
                    syncState = state,
                    subtitle = label,
                    modifier = Modifier.width(244.dp),
                )
                AccountFooter(
                    ui = AccountFooterUi(isSignedIn = true, name = "Sample User", email = "sample.user@mail.example"),
                    onClick = {},
                    collapsed = true,
                    syncState = state,
                    subtitle = label,
                    modifier = Modifier.width(244.dp),
                )
            }
        }
        TangleText("Photo states")
        // Iterating false then true gives two rows that differ only in membershipInactive.
        listOf(false, true).forEach { membershipInactive ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                val footerModel =
                    AccountFooterUi(
                        isSignedIn = true,
                        name = "Sample User",
                        email = "sample.user@mail.example",
                        membershipInactive = membershipInactive,
                    )
                // Unlike the earlier footer rows, these pass the shared painter as avatar, in both
                // the expanded and the collapsed call.
                AccountFooter(
                    ui = footerModel,
                    onClick = {},
                    avatar = photo,
                    modifier = Modifier.width(244.dp),
                )
                AccountFooter(
                    ui = footerModel,
                    onClick = {},
                    avatar = photo,
                    collapsed = true,
                    modifier = Modifier.width(244.dp),
                )
            }
        }
    }
}
