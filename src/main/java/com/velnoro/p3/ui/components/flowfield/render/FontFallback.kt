/*
 * Picks a Skia typeface for the flow field's labels by trying families in a fixed order, accepting
 * only one with a nonblank family name and at least one glyph. findTypeface queries the default
 * font manager for "Inter", then the fallback list, then the first listed family, all at the
 * requested weight.
 */
package com.velnoro.p3.ui.components.flowfield.render

import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontSlant
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Typeface

/** Finds a typeface the flow field can draw its labels with. */
object FontFallback {
    /**
     * Search order matters: the first usable match wins.
     */
    private val fallbackFamilies = arrayOf(
        "Helvetica Neue",
        "Helvetica",
        "Arial",
        "Segoe UI",
        "DejaVu Sans",
        "Noto Sans",
        ".AppleSystemUIFont",
    )

    fun isUsable(typeface: Typeface): Boolean {
        val hasFamily = typeface.familyName.isNotBlank()
        return hasFamily && typeface.glyphsCount > 0
    }

    /**
     * Tries each file's first face. Load exceptions become null. Rejected typefaces are closed.
     * Returns null for an empty array or when no file passes isUsable.
     */
    fun loadFirstUsable(paths: Array<String>): Typeface? {
        for (path in paths) {
            val typeface = runCatching {
                FontMgr.default.makeFromFile(path, 0)
            }.getOrNull()
            if (typeface != null) {
                if (isUsable(typeface)) {
                    return typeface
                }
                typeface.close()
            }
        }
        return null
    }

    /**
     * The style value is used as the weight, so 600 gives semibold, upright, at normal width.
     */
    fun findTypeface(style: Int): Typeface? {
        val skiaStyle: FontStyle = fontStyle(style)
        fun match(fontFamily: String): Typeface? {
            val typeface = FontMgr.default.matchFamilyStyle(fontFamily, skiaStyle)
            return typeface?.takeIf { isUsable(it) }
        }

        match("Inter")?.let { return it }
        for (fontFamily in fallbackFamilies) {
            match(fontFamily)?.let { return it }
        }

        // Last resort: whatever family the font manager lists first
        if (FontMgr.default.familiesCount > 0) {
            // Index 0 is valid here because familiesCount was checked above.
            val first = FontMgr.default.getFamilyName(0)
            val typeface = FontMgr.default.matchFamilyStyle(first, skiaStyle)
            typeface?.takeIf { isUsable(it) }?.let { return it }
        }

        return null
    }

    /** An upright style of [weight] (400 regular, 600 semibold) at normal width. */
    private fun fontStyle(weight: Int): FontStyle = FontStyle(weight, 5, FontSlant.UPRIGHT)
}
