package com.velnoro.p3.domain.feedback

/**
 * What a notification means to the user. The host announces [Error] at once and every other
 * intent politely; ERROR, INFO, SUCCESS and WARNING are the same intents under the callers' other
 * spelling.
 */
enum class FeedbackIntent {
    Info, Success, Warning, Error, Primary, Secondary, Undo, Retry, Notable, Problem, Library, LibraryMerges,
    ACCOUNT_SWITCH, OPEN_BACKUP, REPORT_ISSUE, d;

    companion object {
        val INFO = Info
        val SUCCESS = Success
        val WARNING = Warning
        val ERROR = Error
    }
}

/**
 * The icon a notification shows. The host draws five; Copy and Link show the clipboard, Success and
 * Courier the check, Reconnect the plug and Error the warning.
 */
enum class FeedbackIcon {
    Clipboard, Check, Plug, Warning, Tangle;

    companion object {
        val Copy = Clipboard
        val Link = Clipboard
        val Success = Check
        val Courier = Check
        val Reconnect = Plug
        val Error = Warning
    }
}

/** Where clicking a notification takes the user. */
enum class FeedbackDestination { Banner, Snackbar }
