/*
 * Adapts a CombineSuggestionsController into a function of one String: invoke passes the string
 * unchanged to reviewSuggestion, and arity reports one to match that single parameter.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.syncresolve.CombineSuggestionsController
import kotlin.jvm.internal.FunctionBase

internal  class ReviewSuggestionReference(
    receiver: CombineSuggestionsController
) : (String) -> Unit, FunctionBase<Unit> {
    override val arity: Int
        get() = 1

    override fun invoke(p1: String): Unit = invokeReviewSuggestion(p1)

    private val receiver = receiver

    fun invokeReviewSuggestion(causeKey: String) {
        receiver.reviewSuggestion(causeKey)
    }
}
