package com.velnoro.tangle.ui.shell.compact.sharedplaylist

/** Up to two upper-case initials from the words of [label], or "?" when there are none. */
fun initialsOf(label: String): String {
    // Extra initials are dropped, so "anna maria lopez" gives "AM".
    val parts = label.split(' ', '.', '_', '-').filter { it.isNotBlank() }.take(2)
    val result = parts.joinToString("") { it.first().toString().uppercase() }
    // Blank or separator-only labels like "  _-" yield no parts.
    return if (result.isEmpty()) "?" else result
}
