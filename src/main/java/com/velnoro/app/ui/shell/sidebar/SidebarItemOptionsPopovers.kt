/*
 * Builds the two options popovers opened from sidebar entries: one for a source and one for a
 * list. Each wraps its items in a surface and a height-capped scrollable column. Menu items appear
 * or disappear according to which optional callbacks are non-null, which Boolean flags are set,
 * and, for lists, whether the content is an app list or a file list. A shared pin item picks its
 * icon from its label text. A private helper turns a list's combination scope into the detach
 * label, or into no detach item at all.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverScrollableColumn
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSurface
import com.velnoro.music.ui.designsystem.icons.AppIcons

/**
 * Items appear top to bottom as optional hidden toggle, add or create, optional join-shared, then
 * settings. Passing null for onToggleHidden or onJoinShared removes that item entirely rather than
 * disabling it, so callers control visibility through nullability alone.
 */
@Composable
fun SourceOptionsPopover(
    addFiles: Boolean,
    hiddenShown: Boolean = false,
    onToggleHidden: (
        () -> Unit
    )? = null,
    onAdd: () -> Unit,
    onSettings: () -> Unit,
    modifier: Modifier = Modifier,
    onJoinShared: (
        () -> Unit
    )? = null
) {
    TanglePopoverSurface(
        modifier =
            modifier,
        testTag =
            "ui-shell:source-options:popover"
    ) {

        // The column scrolls once its content exceeds the shared popover max height, so extra
        // optional items never push the popover past that size.
        TanglePopoverScrollableColumn(maxHeight = SizeTokens.PopoverSizes.maxHeight) {

            if (
                onToggleHidden != null
            ) {

                // The label describes the action the click will take, not the current state: with
                // hiddenShown true it offers to hide them again.
                TanglePopoverMenuItem(
                    label =
                        if (hiddenShown) {
                            "Hide hidden items"
                        } else {
                            "Show hidden items"
                        },
                    onClick =
                        onToggleHidden,
                    icon =
                        AppIcons.instance.eye(),
                    testTag =
                        "ui-shell:source-options:show-hidden"
                )
            }

            // The same onAdd callback serves both wordings; addFiles only switches the label, so
            // the caller must pass a callback matching the label it asked for.
            TanglePopoverMenuItem(
                label =
                    if (addFiles) {
                        "Add files"
                    } else {
                        "Create new list"
                    },
                onClick =
                    onAdd,
                icon =
                    AppIcons.instance.plus(),
                testTag =
                    "ui-shell:source-options:create"
            )

            if (
                onJoinShared != null
            ) {

                TanglePopoverMenuItem(
                    label =
                        "Join shared playlist…",
                    onClick =
                        onJoinShared,
                    icon =
                        AppIcons.instance.users(),
                    testTag =
                        "ui-shell:source-options-join-shared"
                )
            }

            // Settings is the only item besides add or create with no condition, so the popover
            // always has at least these two entries.
            TanglePopoverMenuItem(
                label =
                    "Source settings",
                onClick =
                    onSettings,
                icon =
                    AppIcons.instance.slidersHorizontal(),
                testTag =
                    "ui-shell:source-options:settings"
            )
        }
    }
}


/**
 * The callbacks and flags only take effect in the app list branch, apart from onEdit, onDelete,
 * pinLabel and onPin. For a file list, onCreate, onCombine, onUnlink, onRename, onShare,
 * showCombine, showRename, showDelete and shareLabel are ignored.
 */
@Composable
fun ListOptionsPopover(
    listContent:
        SidebarListContent,
    onCreate: () -> Unit,
    onCombine: () -> Unit,
    onUnlink: () -> Unit,
    onDelete: () -> Unit,
    showCombine: Boolean =
        true,
    showRename: Boolean =
        false,
    showDelete: Boolean =
        true,
    onRename: () -> Unit =
        {},
    onEdit: () -> Unit =
        {},
    modifier: Modifier =
        Modifier,
    shareLabel: String? =
        null,
    onShare: () -> Unit =
        {},
    pinLabel: String? =
        null,
    onPin: () -> Unit =
        {}
) {
    TanglePopoverSurface(
        modifier =
            modifier,
        testTag =
            "ui-shell:list-options:popover"
    ) {

        TanglePopoverScrollableColumn(maxHeight = SizeTokens.PopoverSizes.maxHeight) {

            when (
                listContent
            ) {

                // For an app list the order is pin, rename, share, create, combine, detach,
                // delete, and only create is unconditional.
                is
                SidebarListContent.AppList -> {

                    // A null pinLabel hides the pin item; a non-null value is both the shown text
                    // and the key the pin item uses to choose its icon.
                    if (
                        pinLabel !=
                            null
                    ) {

                        SidebarPinMenuItem(
                            label =
                                pinLabel,
                            onClick =
                                onPin
                        )
                    }

                    if (showRename) {

                        TanglePopoverMenuItem(
                            label =
                                "Rename",
                            onClick =
                                onRename,
                            icon =
                                AppIcons.instance.notePencil(),
                            testTag =
                                "ui-shell:list-options:rename"
                        )
                    }

                    // Share is driven by the label instead of a flag: any non-null shareLabel
                    // shows the item with that exact text.
                    if (
                        shareLabel !=
                            null
                    ) {

                        TanglePopoverMenuItem(
                            label =
                                shareLabel,
                            onClick =
                                onShare,
                            icon =
                                AppIcons.instance.users(),
                            testTag =
                                "ui-shell:list-options-share"
                        )
                    }

                    TanglePopoverMenuItem(
                        label =
                            "Create new list",
                        onClick =
                            onCreate,
                        icon =
                            AppIcons.instance.plus(),
                        testTag =
                            "ui-shell:list-options:create"
                    )

                    if (showCombine) {

                        TanglePopoverMenuItem(
                            label =
                                "Combine lists",
                            onClick =
                                onCombine,
                            icon =
                                AppIcons.instance.arrowsMerge(),
                            testTag =
                                "ui-shell:list-options:link"
                        )
                    }

                    // The detach item is shown only when detachLabel returns a label, which
                    // depends on the list's combination scope; a standalone list gets no detach
                    // entry, and onUnlink is never offered for it.
                    detachLabel(
                        appList =
                            listContent
                    )?.let { label ->

                        TanglePopoverMenuItem(
                            label =
                                label,
                            onClick =
                                onUnlink,
                            icon =
                                AppIcons.instance.arrowsSplit(),
                            testTag =
                                "ui-shell:list-options:unlink"
                        )
                    }

                    // showDelete defaults to true, so the delete item appears unless the caller
                    // opts out explicitly.
                    if (showDelete) {

                        TanglePopoverMenuItem(
                            label =
                                "Delete list",
                            onClick =
                                onDelete,
                            icon =
                                AppIcons.instance.trash(),
                            testTag =
                                "ui-shell:list-options:delete"
                        )
                    }
                }

                is
                SidebarListContent.FileList -> {

                    // Uses the same pin rule as the app list branch, so pinning looks and behaves
                    // alike for both kinds of list.
                    if (
                        pinLabel !=
                            null
                    ) {

                        SidebarPinMenuItem(
                            label =
                                pinLabel,
                            onClick =
                                onPin
                        )
                    }

                    // The file list branch always shows Edit, with no flag to hide it, and it
                    // calls onEdit, whose default does nothing.
                    TanglePopoverMenuItem(
                        label =
                            "Edit",
                        onClick =
                            onEdit,
                        icon =
                            AppIcons.instance.notePencil(),
                        testTag =
                            "ui-shell:list-options:edit"
                    )

                    // The wording comes from the file list itself, but the click still goes to
                    // onDelete. Unlike the app list branch, showDelete is not consulted here, so
                    // this item is always present.
                    TanglePopoverMenuItem(
                        label =
                            listContent.removeLabel,
                        onClick =
                            onDelete,
                        icon =
                            AppIcons.instance.trash(),
                        testTag =
                            "ui-shell:list-options:delete"
                    )
                }
            }
        }
    }
}

/**
 * Shared by both list branches so pin items carry one test tag and the same icon rule wherever
 * they appear.
 */
@Composable
fun
    SidebarPinMenuItem(
        label: String,
        onClick: () -> Unit
    ) {
        TanglePopoverMenuItem(
            label =
                label,
            onClick =
                onClick,
            icon =
                if (
                    label ==
                    "Unpin"
                ) {
                    // Only a label exactly equal to "Unpin" gets the slashed pin; any other text,
                    // including a different casing or a localized form, gets the plain pin icon.
                    AppIcons
                        .instance
                        .pushPinSlash()
                } else {
                    AppIcons
                        .instance
                        .pushPin()
                },
            testTag =
                "ui-shell:sidebar-options-pin"
        )
}

/**
 * Returns the text for the detach item, or null to suppress it. Because the when is used as a
 * value, every scope and item type needs a branch, so adding one to those types forces a change
 * here.
 */
private fun
    detachLabel(
        appList:
            SidebarListContent
                .AppList
    ): String? =
        when (
            appList
                .combinationScope
        ) {
            SidebarListCombinationScope
                .Standalone -> null
            // A single item inside a combination is named by its own kind, for example a combined
            // tag yields "Detach tag".
            SidebarListCombinationScope
                .CombinedItem ->
                when (
                    appList
                        .itemType
                ) {
                    SidebarListItemType
                        .Playlist ->
                        "Detach playlist"
                    SidebarListItemType
                        .Tag ->
                        "Detach tag"
                }
            // For a combined group the wording is the same whatever the item type, since the item
            // type is not read in this branch.
            SidebarListCombinationScope
                .CombinedGroup ->
                "Detach lists"
        }
