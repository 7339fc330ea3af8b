package com.velnoro.p3.ui.shell.settings.actions

/** Copy for membership dates and email confirmation. */
object RenewalCopy {
    /** "Renews <date>". */
    fun renewalLabel(date: String) = "Renews $date"

    /** "Until <date>". */
    fun untilLabel(date: String) = "Until $date"

    /** "Ended <date>". */
    fun endedLabel(date: String) = "Ended $date"

    /** Prompt asking the user to confirm their account from the email sent to [email]. */
    fun confirmEmailPrompt(email: String) =
        "Open the email sent to $email and follow the link to confirm your account. " +
            "Then return to Tangle to continue."
}
