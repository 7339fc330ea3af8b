/*
 * Tells whether a URL's scheme is tangle or tangle-dev, ignoring case; text without :// gives an
 * empty scheme and so false.
 */
package com.velnoro.tangle.platform

fun String.isTangleUrl(): Boolean {
    val scheme = substringBefore("://", "").lowercase()
    return scheme == "tangle" || scheme == "tangle-dev"
}
