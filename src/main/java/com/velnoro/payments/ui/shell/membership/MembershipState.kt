package com.velnoro.payments.ui.shell.membership

/**
 * States of the membership flow: idle, opening, waiting in the browser,
 * activated, or failed with a message.
 */
sealed interface MembershipState {
    data object Idle : MembershipState
    data object Opening : MembershipState
    /**
     * confirming defaults to false, so a state built with only a url means the browser step is not
     * yet confirming.
     */
    data class InBrowser(val url: String, val confirming: Boolean = false) : MembershipState
    data object Activated : MembershipState
    /**
     * Failed carries its message as data, so states with different messages are not equal.
     */
    data class Failed(val message: String) : MembershipState
}
