/*
 * Shows a static gallery of the shared-playlist UI pieces, built from fixed sample data with empty
 * callbacks. A single column stacks the items in this order: a caption, the member badge, the
 * member strip, the action rows and the notices. Spacing between these items comes from the design
 * system's space12 token. The strip, the action-row block and each notice share one maximum width,
 * so they line up with each other.
 */
package com.velnoro.app.ui.shell.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListActionRow
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListActionRowUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListBadge
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListRowKind
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListStrip
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListStripUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedNotice
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedNoticeAction
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedNoticeTone
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedNoticeUiModel

/**
 * This is only an upper bound, applied with widthIn(max), so a narrower parent still shrinks the
 * items below it.
 */
private val GalleryWidth = 390.dp

/**
 * There is one sample row per row kind. The copy-link row passes just a title, so the model's
 * subtitle parameter must have a default value.
 */
private val rows = listOf(
    SharedListActionRowUiModel(SharedListRowKind.Share, "Share playlist…", "Invite people to add, remove and reorder tracks."),
    SharedListActionRowUiModel(SharedListRowKind.Sharing, "Sharing…", "Shared by Alex · 3 members"),
    SharedListActionRowUiModel(SharedListRowKind.CopyInviteLink, "Copy invite link"),
    SharedListActionRowUiModel(SharedListRowKind.RenameLocked, "Rename", "Only Alex can rename this shared playlist."),
    SharedListActionRowUiModel(SharedListRowKind.Leave, "Leave playlist", "It's removed from your library. Its tracks stay."),
)

/**
 * There is one notice per tone. The error and success notices leave out action and actionLabel, so
 * they rely on the model's defaults for those two.
 */
private val notices = listOf(
    SharedNoticeUiModel(
        tone = SharedNoticeTone.Info,
        title = "Sign in to share",
        body = "Sign in to your Tangle account to join and share playlists.",
        action = SharedNoticeAction.SignIn,
        actionLabel = "Sign in",
    ),
    SharedNoticeUiModel(
        tone = SharedNoticeTone.Perk,
        title = "Shared playlists are a supporter perk",
        body = "Subscribe to join this playlist and keep it in step with friends. See everything that comes with it in Support.",
        action = SharedNoticeAction.SeeSupport,
        actionLabel = "See perks",
    ),
    SharedNoticeUiModel(
        tone = SharedNoticeTone.Error,
        title = "This invite link is no longer valid.",
        body = "Ask the person who shared it for a new link.",
    ),
    SharedNoticeUiModel(
        tone = SharedNoticeTone.Success,
        title = "You're already a member.",
        body = "Warm-up is in your library.",
    ),
)

/**
 * The gallery takes no parameters and holds no state. Every onClick and onAction here is an empty
 * lambda, so taps change nothing.
 */
@Composable
internal fun SharedListGallery() {
    // The strip model is rebuilt on each recomposition rather than remembered. That costs little
    // because every value in it is constant.
    val line = SharedListStripUiModel(avatarInitials = listOf("A", "MK", "J"), line = "Shared by Alex · you can add, remove and reorder")
    Column(
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12),
        horizontalAlignment = Alignment.Start,
    ) {
        // The colour is taken straight from the dark-theme palette rather than from the current
        // theme.
        TangleText(
            text = "Phone only, behind the shared playlists flag.",
            style = TangleDesignSystem.typography.caption,
            color = DesignColors.DarkTheme.DarkPrimary.tone4,
        )
        // 1. The member badge.
        SharedListBadge()
        // 2. The wide member strip.
        SharedListStrip(strip = line, onClick = {}, modifier = Modifier.widthIn(max = GalleryWidth))
        // 3. The five action rows.
        Column(
            modifier = Modifier.widthIn(max = GalleryWidth),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // This inner column uses Arrangement.Top with no spacing, so the rows sit flush
            // against each other, unlike the space12 gaps in the outer column.
            rows.forEach { row -> SharedListActionRow(row = row, onClick = {}) }
        }
        // 4. The four notices.
        notices.forEach { notice -> SharedNotice(notice = notice, onAction = {}, modifier = Modifier.widthIn(max = GalleryWidth)) }
    }
}
