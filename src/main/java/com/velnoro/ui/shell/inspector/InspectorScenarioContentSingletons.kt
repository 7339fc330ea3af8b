/*
 * Holds fixed inspector section bodies as composable lambdas with a ColumnScope receiver, so a
 * caller draws one by invoking it inside a Column. Each is a val on an object, so one lambda
 * instance per section is created when the object is first used, and every read returns that same
 * instance. Five sections put InspectorInfoItem rows inside an InspectorInfoCard, and three of
 * those also pass a TangleText footer. The sixth shows one loading list row. None reads parameters
 * or state, so the output depends only on the strings and icons here.
 */
package com.velnoro.ui.shell.inspector

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.components.TangleListItem
import com.velnoro.p3.ui.designsystem.components.TangleListItemLeading
import com.velnoro.p3.ui.designsystem.components.TangleListItemTrailing
import com.velnoro.p3.ui.designsystem.components.TangleText

/**
 * Static scenario content for inspector sections.
 */
internal object InspectorScenarioContentSingletons {
    /**
     * Passes only content, so InspectorInfoCard must declare a default for footer for this call to
     * compile.
     */
    val findAndSyncSection: @Composable ColumnScope.() -> Unit = findAndSyncSection@{
        InspectorInfoCard(content = {
            InspectorInfoItem(
                title = "Find what you’re looking for",
                body = "Search, filter, and explore your library in graph view.",
                icon = AppIcons.graph(),
            )
            InspectorInfoItem(
                title = "Bring everything together",
                body = "Sync sources, combine playlists, and merge duplicates.",
                icon = AppIcons.listDashes(),
            )
        })
    }

    /**
     * Footer is named before content; named arguments let the call order differ from the parameter
     * order.
     */
    val shareSection: @Composable ColumnScope.() -> Unit = shareSection@{
        InspectorInfoCard(footer = {
            TangleText(
                text = "Select a track to save it, play it or open it.",
            )
        }, content = {
            InspectorInfoItem(
                title = "Share a post to Tangle",
                body = "Send a post or link from Instagram, TikTok, X or YouTube.",
                icon = AppIcons.shareFat(),
            )
            InspectorInfoItem(
                title = "Tangle finds the music",
                body = "It reads the post and looks for each track on your services.",
                icon = AppIcons.magnifyingGlass(),
            )
        })
    }

    /**
     * Uses the eyeSlash icon for the hidden state and the eye icon for the step that brings a
     * track back.
     */
    val hiddenSection: @Composable ColumnScope.() -> Unit = hiddenSection@{
        InspectorInfoCard(content = {
            InspectorInfoItem(
                title = "Hidden, not deleted",
                body = "They stay in your sources. Tangle only leaves them out of your library.",
                icon = AppIcons.eyeSlash(),
            )
            InspectorInfoItem(
                title = "Bring one back",
                body = "Select a track and choose Show in library.",
                icon = AppIcons.eye(),
            )
        })
    }

    /**
     * The only card with a single item; its footer asks the user to sync by hand, because changes
     * made in sources are not followed.
     */
    val syncSection: @Composable ColumnScope.() -> Unit = syncSection@{
        InspectorInfoCard(footer = {
            TangleText(
                text = "Tangle doesn’t track changes made directly in your sources. Sync regularly to keep your library up to date.",
            )
        }, content = {
            InspectorInfoItem(
                title = "Keep your sources up to date",
                body = "Review and apply changes between Tangle and connected sources.",
                icon = AppIcons.cellTower(),
            )
        })
    }

    /**
     * The footer says a merge can be split later, which frames the Auto-resolve item as
     * reversible.
     */
    val mergeSection: @Composable ColumnScope.() -> Unit = mergeSection@{
        InspectorInfoCard(footer = {
            TangleText(
                text = "A merged track can be split into independent sources later.",
            )
        }, content = {
            InspectorInfoItem(
                title = "One track, multiple sources",
                body = "Merge tracks that represent the same recording into one track.",
                icon = AppIcons.intersect(),
            )
            InspectorInfoItem(
                title = "Auto-resolve",
                body = "Merge high-confidence matches automatically.",
                icon = AppIcons.magicWand(),
            )
        })
    }

    /**
     * Unlike the other sections, it draws no card: one TangleListItem with a loading leading slot
     * and no trailing content.
     */
    val loadingSection: @Composable ColumnScope.() -> Unit = loadingSection@{
        TangleListItem(
            title = "Looking in platforms",
            leading = TangleListItemLeading.Loading,

            trailing = TangleListItemTrailing.None,
        )
    }
}
