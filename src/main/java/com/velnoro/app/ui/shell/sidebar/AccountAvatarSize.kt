package com.velnoro.app.ui.shell.sidebar

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The account avatar's sizes: in the sidebar's account footer and on the account page. */
enum class AccountAvatarSize(val diameter: Dp, val iconSize: Dp) {
    Footer(28.dp, 16.dp),
    Page(64.dp, 32.dp),
}
