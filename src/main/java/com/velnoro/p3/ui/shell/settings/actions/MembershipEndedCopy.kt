package com.velnoro.p3.ui.shell.settings.actions

/**
 * The date is inserted as given, with no formatting, and a period is added after it.
 */
object MembershipEndedCopy {
    /** Message naming the date the membership ended, e.g. "Your membership ended on …". */
    fun endedMessage(date: String) = "Your membership ended on $date."
}
