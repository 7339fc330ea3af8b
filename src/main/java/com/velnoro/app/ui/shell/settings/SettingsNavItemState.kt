package com.velnoro.app.ui.shell.settings

/** How a settings navigation row is drawn: at rest, under the pointer, or not selectable. */
enum class SettingsNavItemState {
    Default,
    Hover,
    Disabled,
}

/** What a settings row shows at its end: a source's connection status, or a link that leaves the app. */
enum class SettingsItemTrailingType {
    ConnectedSource,
    DisconnectedSource,
    External,
}
