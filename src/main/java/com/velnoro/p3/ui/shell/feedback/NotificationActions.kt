package com.velnoro.p3.ui.shell.feedback

import com.velnoro.p3.ui.designsystem.components.NotificationAction

/** Primary and secondary action of a notification; either may be absent. */
internal data class NotificationActions(val primary: NotificationAction?, val secondary: NotificationAction?)
