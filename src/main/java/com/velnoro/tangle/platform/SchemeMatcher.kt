package com.velnoro.tangle.platform

fun isTangleUrl(url: String): Boolean {
    // A URL without "://" yields an empty scheme and is rejected; the comparison is
    // case-insensitive.
    val scheme = url.substringBefore("://", "").lowercase()
    return scheme == "tangle" || scheme == "tangle-dev"
}
