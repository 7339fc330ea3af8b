/*
 * Wraps a FocusRequester as a zero-argument function whose invocation calls requestFocus on it;
 * arity reports zero to match the () -> Unit shape.
 */
package com.velnoro.app

import androidx.compose.ui.focus.FocusRequester
import kotlin.jvm.internal.FunctionBase

internal  class RequestFocusReference(
    receiver: FocusRequester
) : () -> Unit, FunctionBase<Unit> {
    override val arity: Int
        get() = 0

    override fun invoke(): Unit = invokeRequestFocus()

    private val receiver = receiver

    fun invokeRequestFocus() {
        receiver.requestFocus()
    }
}
