/*
 * Supplies prebuilt composable lambdas for the shell sidebar: a "Sources" section header, a
 * loading placeholder and a help-and-feedback popover. The popover is built in layers.
 * popoverLambda wraps a surface around popoverContentLambda, which places menuItemsLambda inside
 * one untitled section. Each menu item's click goes through a private helper that hands a URL to
 * openInBrowser. The optional last item takes both its label and its URL from SidebarSelection.
 * Because every lambda is a val on an object, it is created once when the object is first used,
 * and the same instance is passed on each recomposition.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.app.openInBrowser
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSection
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSurface
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcon
import com.velnoro.music.ui.designsystem.icons.TangleSourceIconAppearance
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel.SidebarItem
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel.SidebarSection
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace
import com.velnoro.p3.ui.testtags.TestTags

/**
 * Holds only immutable vals and private helpers. The only outside state the lambdas read is
 * SidebarSelection, in the optional menu item.
 */
internal object ShellSidebarComposables {

    /**
     * The LazyItemScope receiver lets this be handed directly to a lazy list as an item block. The
     * top padding uses the design system's medium spacing to separate the header from the content
     * above it.
     */
    val sourcesHeaderLambda: @Composable LazyItemScope.() -> Unit = {
        SidebarSectionHeader(
            title = "Sources",
            modifier = Modifier.padding(top = TangleDesignSystem.spacing.medium),
        )
    }

    // Leading content of the "Visit website" menu item.
    private val tangleIconLambda: @Composable () -> Unit = {
        TangleSourceIcon(
            kind = SourceKind.Tangle,
            modifier = Modifier.size(SizeTokens.IconSizes.size20),
            appearance = TangleSourceIconAppearance.Branded,
        )
    }

    /**
     * Items are emitted in declaration order: feedback, Discord, website, then the optional link.
     * The website item passes tangleIconLambda as iconContent instead of an AppIcons vector, so it
     * shows the branded source icon at the size20 token. For the optional item, the value of
     * SidebarSelection.selectedItemId becomes the label and selectedItemLabel becomes the URL
     * handed to openLink. If either is null, nothing is emitted. Both values are read each time
     * this block composes.
     */
    private val menuItemsLambda: @Composable ColumnScope.() -> Unit = {
        TanglePopoverMenuItem(
            label = "Give feedback",
            onClick = { openFeedbackForm() },
            icon = AppIcons.chatDots,
        )
        TanglePopoverMenuItem(
            label = "Join Our Discord",
            onClick = { openDiscordInvite() },
            icon = AppIcons.discordLogo,
        )
        TanglePopoverMenuItem(
            label = "Visit website",
            onClick = { openWebsite() },
            iconContent = tangleIconLambda,
        )
        // Extra link item, shown only when both its label and its URL are set.
        SidebarSelection.selectedItemId?.let { label ->
            SidebarSelection.selectedItemLabel?.let { url ->
                TanglePopoverMenuItem(
                    label = label,
                    onClick = { openLink(url) },
                    icon = AppIcons.coffee,
                )
            }
        }
    }

    /**
     * Puts the menu items in a single section and passes no title.
     */
    private val popoverContentLambda: @Composable ColumnScope.() -> Unit = {
        TanglePopoverSection(title = null, content = menuItemsLambda)
    }

    /**
     * Public entry point for the popover. The tag built by TestTags.sidebarItem from
     * "popover:help-feedback" lets UI tests locate the surface.
     */
    val popoverLambda: @Composable () -> Unit = {
        TanglePopoverSurface(
            testTag = TestTags.sidebarItem("popover:help-feedback"),
            content = popoverContentLambda,
        )
    }

    /**
     * Column content that shows only the "Loading" empty-state text.
     */
    val loadingLambda: @Composable ColumnScope.() -> Unit = {
        EmptyStateText(message = "Loading")
    }

    /**
     * All four open helpers delegate to openInBrowser. The first three use the fixed constants
     * below, and openLink forwards whatever URL the optional menu item supplies.
     */
    private fun openFeedbackForm() {
        openInBrowser(FEEDBACK_FORM_URL)
    }

    private fun openDiscordInvite() {
        openInBrowser(DISCORD_INVITE_URL)
    }

    private fun openWebsite() {
        openInBrowser(WEBSITE_URL)
    }

    private fun openLink(url: String) {
        openInBrowser(url)
    }

    /**
     * Compile-time constants, each used by exactly one of the three fixed-link helpers above.
     */
    private const val WEBSITE_URL = "https://www.musicapp.example"
    private const val DISCORD_INVITE_URL = "https://www.musicapp.example/discord-invite"
    private const val FEEDBACK_FORM_URL = "https://forms.gle/FEEDBACK_FORM_ID"

    // Sidebar filled with sample sections.
    private val sidebarPreviewLambda: @Composable () -> Unit = {
        val sections = listOf(
            SidebarSection(
                id = "sources",
                title = "Sources",
                items = listOf(
                    SidebarItem.MetricSourceItem(
                        id = "source:all",
                        title = "Library",
                        trackCount = "1.284",
                        sourceKey = "",
                    ),
                    SidebarItem.MetricSourceItem(
                        id = "source:Spotify",
                        title = "Spotify",
                        trackCount = "842",
                        sourceKey = "Spotify",
                        expanded = true,
                        value = true,
                    ),
                    SidebarItem.DropItem(
                        id = "source-child:playlist:spotify-favorites",
                        title = "Favorites",
                        countLabel = "231",
                        depth = 1,
                        sourceKey = "Spotify",
                    ),
                    SidebarItem.ExpandableItem(
                        id = "source-child:folder:Spotify:club",
                        title = "Club",
                        countLabel = "78",
                        depth = 1,
                        sourceKey = "Spotify",
                        sourceItemIdAtSource = "club",
                        sourceType = SourceType.SPOTIFY,
                        isExpanded = true,
                        hasChildren = false,
                    ),
                ),
            ),
            SidebarSection(
                id = "filters",
                title = "Filters",
                items = listOf(
                    SidebarItem.IdleItem(
                        id = "filter:missing",
                        title = "Missing Data",
                    ),
                ),
            ),
        )
        ShellSidebar(
            sidebarState = SidebarState.Ready(SidebarUiModel(sections = sections)),
            searchText = "source:Spotify",
            workspace = ShellWorkspace.Library,
            loading = true,
            onItemSelected = {},
            mode = SidebarMode.All,
            expanded = false,
            activeKey = "",
            onModeChanged = {},
            onQueryChanged = {},
            onExpandedChange = {},
            modifier = Modifier.width(280.dp),
        )
    }
}
