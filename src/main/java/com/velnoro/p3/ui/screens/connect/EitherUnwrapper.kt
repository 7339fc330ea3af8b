package com.velnoro.p3.ui.screens.connect

import arrow.core.Either

/**
 * Extracts the right value from an [Either], or null for any [Either.Left].
 */
private fun <L, R> unwrapRight(either: Either<L, R>): R? =
    when (either) {
        is Either.Left -> null
        is Either.Right -> either.value
    }

/**
 * A Left and a Right holding null both give null.
 */
fun <R> Either<*, R>.rightOrNull(): R? = unwrapRight(this)
