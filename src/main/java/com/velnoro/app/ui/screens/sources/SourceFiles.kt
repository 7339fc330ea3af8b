package com.velnoro.app.ui.screens.sources

import arrow.core.Either
import com.velnoro.p3.domain.core.DefaultTagId
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.platform.files.fileNameOf

fun parsePath(raw: String): DroppedFileImportEntry? {
    val path = normalizePath(raw)
    // Whitespace or separators alone yield null, so they never become an entry.
    if (path.isBlank()) return null
    // A path that is only a name, or whose name part is blank, shows the whole normalized path
    // instead.
    val fileName = fileNameOf(path).ifBlank { path }
    return DroppedFileImportEntry(path = path, name = fileName)
}

/**
 * Trailing separators are trimmed before composing, so "C:\\Musique\\" becomes "C:\\Musique" and
 * its file name is not blank.
 */
fun normalizePath(raw: String): String =
    raw.trim().trimEnd('/', '\\').stripDiacritics()

/**
 * Replace Latin letters carrying a combining diacritical mark (U+0300–U+036F)
 * with their precomposed Unicode equivalents where known.
 *
 * Characters that don't have a precomposed equivalent in the table below
 * are passed through unchanged.
 */
fun String.stripDiacritics(): String {
    // Fast path: no combining marks → return the original instance.
    if (none { it in DIACRITIC_RANGE }) return this
    val sb = StringBuilder(length)
    var i = 0
    while (i < length) {
        val c = this[i]
        val next = getOrNull(i + 1)
        // Only a base letter immediately followed by one mark is composed; a mark after an already
        // composed letter, or a stacked second mark, is kept as is.
        val composed = if (next != null) diacriticPairs[c to next] else null
        if (composed != null) {
            sb.append(composed)
            // Consumes both the base letter and its mark, so the output is one char shorter per
            // pair.
            i += 2
        } else {
            sb.append(c)
            i += 1
        }
    }
    return sb.toString()
}

/**
 * Combining Diacritical Marks block; any char here forces the slow path even if no pair matches.
 */
private val DIACRITIC_RANGE: CharRange = '̀'..'ͯ'

// Base letter followed by a combining mark, mapped to its precomposed form.
private val diacriticPairs: Map<Pair<Char, Char>, Char> = buildMap {
    put('A' to '̀', 'À'); put('A' to '́', 'Á'); put('A' to '̂', 'Â'); put('A' to '̃', 'Ã'); put('A' to '̈', 'Ä'); put('A' to '̊', 'Å')
    put('a' to '̀', 'à'); put('a' to '́', 'á'); put('a' to '̂', 'â'); put('a' to '̃', 'ã'); put('a' to '̈', 'ä'); put('a' to '̊', 'å')
    put('E' to '̀', 'È'); put('E' to '́', 'É'); put('E' to '̂', 'Ê'); put('E' to '̈', 'Ë')
    put('e' to '̀', 'è'); put('e' to '́', 'é'); put('e' to '̂', 'ê'); put('e' to '̈', 'ë')
    put('I' to '̀', 'Ì'); put('I' to '́', 'Í'); put('I' to '̂', 'Î'); put('I' to '̈', 'Ï')
    put('i' to '̀', 'ì'); put('i' to '́', 'í'); put('i' to '̂', 'î'); put('i' to '̈', 'ï')
    put('O' to '̀', 'Ò'); put('O' to '́', 'Ó'); put('O' to '̂', 'Ô'); put('O' to '̃', 'Õ'); put('O' to '̈', 'Ö')
    put('o' to '̀', 'ò'); put('o' to '́', 'ó'); put('o' to '̂', 'ô'); put('o' to '̃', 'õ'); put('o' to '̈', 'ö')
    put('U' to '̀', 'Ù'); put('U' to '́', 'Ú'); put('U' to '̂', 'Û'); put('U' to '̈', 'Ü')
    put('u' to '̀', 'ù'); put('u' to '́', 'ú'); put('u' to '̂', 'û'); put('u' to '̈', 'ü')
    put('Y' to '́', 'Ý')
    put('y' to '́', 'ý'); put('y' to '̈', 'ÿ')
    put('N' to '̃', 'Ñ')
    put('n' to '̃', 'ñ')
    put('C' to '̧', 'Ç')
    put('c' to '̧', 'ç')
}

internal fun Source.File.withTags(tags: List<DefaultTagId>): Source.File =
    fileWithTags(this, tags)

private fun fileWithTags(file: Source.File, tags: List<DefaultTagId>): Source.File = when (file) {
    is Source.File.LocalFolder -> file.copy(tags = tags)
    is Source.File.ExternalHarddrive -> file.copy(tags = tags)
    is Source.File.USB -> file.copy(tags = tags)
    is Source.File.CD -> file.copy(tags = tags)
    is Source.File.RekordboxFile -> file.copy(tags = tags)
    is Source.File.ITunesFile -> file
}

/** The lists that [ids] name (a list's key, see TagKeys), as a file source gives them to new tracks. */
suspend fun TagRepository.resolveDefaultTags(ids: List<DefaultTagId>): Either<Throwable, List<Tag>> {
    val keys = ids.map { it.value }.toSet()
    return fetchTags().map { tags -> tags.filter { TagKeys.keyOf(it) in keys } }
}
