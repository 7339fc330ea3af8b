package com.velnoro.player.ui.components

import com.velnoro.music.ui.designsystem.icons.SourceKind

/**
 * One row in a membership popover.
 *
 * @param key        stable identity of the row.
 * @param label      primary text shown in the row.
 * @param source     abstract kind rendered as the leading icon.
 * @param filters    popover filters under which this row is shown.
 * @param sourceName display name of the concrete source; empty by default. Also searched
 *                   word by word when filtering.
 * @param checked      current membership state.
 * @param indeterminate true when only some of the selected tracks have this item.
 * @param enabled    false for items that cannot be toggled.
 * @param disabledTooltip text explaining why the item is disabled.
 * @param shared     whether the item is shared.
 * @param onClick    fired when the row is activated.
 */
data class MembershipPopoverItem(
    val key: String,
    val label: String,
    val source: SourceKind,
    val filters: Set<MembershipPopoverFilter> = emptySet(),
    val sourceName: String = "",
    val checked: Boolean,
    val indeterminate: Boolean = false,
    val enabled: Boolean = true,
    val disabledTooltip: String? = null,
    val shared: Boolean = false,
    val onClick: () -> Unit,
) {
    /** The library's form of a row: [subtitle] is the source's name, [membershipChecked] the shared mark. */
    constructor(
        key: String,
        label: String,
        kind: SourceKind,
        subtitle: String,
        filters: Set<MembershipPopoverFilter>,
        checked: Boolean,
        indeterminate: Boolean,
        enabled: Boolean,
        disabledReason: String?,
        membershipChecked: Boolean,
        onToggle: () -> Unit,
    ) : this(key, label, kind, filters, subtitle, checked, indeterminate, enabled, disabledReason, membershipChecked, onToggle)
}
