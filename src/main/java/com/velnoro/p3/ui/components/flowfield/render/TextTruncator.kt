package com.velnoro.p3.ui.components.flowfield.render

internal object TextTruncator {

    // Drop unpaired UTF-16 surrogates, keeping well-formed pairs (code points above U+FFFF,
    // stored as 2 code units).
    fun stripUnpairedSurrogates(s: String): String {
        if (s.isEmpty()) return s
        val out = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate() -> {
                    out.append(c); out.append(s[i + 1]); i += 2
                }
                // Reached only for a lone surrogate, since a well-formed pair was taken by the
                // branch above.
                c.isSurrogate() -> i++   // lone surrogate → drop it only
                else -> { out.append(c); i++ }
            }
        }
        return out.toString()
    }

    /**
     * count is in code points. If the text is longer, the result keeps count - 1 code points plus
     * suffix, so count 3 on "abcdef" gives "ab…". Text of exactly count code points is kept whole.
     */
    fun truncate(s: String, count: Int, suffix: String = "…"): String {
        if (count <= 0) return ""
        // Keep surrogate pairs whole as they're walked (a code point counts as ONE glyph).
        val chars = ArrayList<String>(count)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) {
                chars.add(s.substring(i, i + 2)); i += 2
            } else if (c.isSurrogate()) {
                i++                         // lone surrogate → drop
            } else {
                chars.add(c.toString()); i++
            }
        }
        if (chars.size <= count) return chars.joinToString("")
        return chars.take(count - 1).joinToString("") + suffix
    }
}
