/*
 * Maps string keys to Phosphor vector icons for the filter UI, pairing each key with a regular
 * icon and an optional fill icon. The three tier lists are merged into one lookup map when the
 * object is first initialized, while only the first tier is exposed through keys, in list order.
 * Both lookups return null for an unknown key. Fill lookups hand the stored icons to TangleIcons
 * instead of returning the fill icon directly.
 */
package com.velnoro.music.ui.designsystem.icons

import androidx.compose.ui.graphics.vector.ImageVector
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.*
import com.adamglin.phosphoricons.fill.*
import com.adamglin.phosphoricons.regular.*

/**
 * Phosphor icon catalog for the filter UI.
 *
 * Icons are organized into tiers:
 * - [keys] — keys of the primary icons
 * - Secondary and tertiary icons — resolvable by key but not listed in [keys]
 *
 * Each entry has a regular-weight icon and, where available, a fill variant.
 */
object FilterIcons {
    // Holds one key's icons. filled stays null where no fill variant is paired, as for listDashes,
    // textAa, hash and circlesFour.
    private data class FilterIconEntry(
        val key: String,
        val regular: ImageVector,
        val filled: ImageVector? = null,
    )

    // Tier 1: listed in keys
    private val primaryIcons = listOf(
        FilterIconEntry("listDashes", PhosphorIcons.Regular.ListDashes, null),
        FilterIconEntry("textAa", PhosphorIcons.Regular.TextAa, null),
        FilterIconEntry("disc", PhosphorIcons.Regular.Disc, PhosphorIcons.Fill.Disc),
        FilterIconEntry("chatDots", PhosphorIcons.Regular.ChatDots, PhosphorIcons.Fill.ChatDots),
        FilterIconEntry("tag", PhosphorIcons.Regular.Tag, PhosphorIcons.Fill.Tag),
        FilterIconEntry("pianoKeys", PhosphorIcons.Regular.PianoKeys, PhosphorIcons.Fill.PianoKeys),
        FilterIconEntry("calendar", PhosphorIcons.Regular.Calendar, PhosphorIcons.Fill.Calendar),
        FilterIconEntry("palette", PhosphorIcons.Regular.Palette, PhosphorIcons.Fill.Palette),
        FilterIconEntry("plug", PhosphorIcons.Regular.Plug, PhosphorIcons.Fill.Plug),
        FilterIconEntry("gauge", PhosphorIcons.Regular.Gauge, PhosphorIcons.Fill.Gauge),
        FilterIconEntry("star", PhosphorIcons.Regular.Star, PhosphorIcons.Fill.Star),
        FilterIconEntry("prohibit", PhosphorIcons.Regular.Prohibit, PhosphorIcons.Fill.Prohibit),
        FilterIconEntry("user", PhosphorIcons.Regular.User, PhosphorIcons.Fill.User),
        FilterIconEntry("musicNote", PhosphorIcons.Regular.MusicNote, PhosphorIcons.Fill.MusicNote),
        FilterIconEntry("hash", PhosphorIcons.Regular.Hash, null),
        FilterIconEntry("plusCircle", PhosphorIcons.Regular.PlusCircle, PhosphorIcons.Fill.PlusCircle),
        FilterIconEntry("warning", PhosphorIcons.Regular.Warning, PhosphorIcons.Fill.Warning),
        FilterIconEntry("clock", PhosphorIcons.Regular.Clock, PhosphorIcons.Fill.Clock),
        FilterIconEntry("lightning", PhosphorIcons.Regular.Lightning, PhosphorIcons.Fill.Lightning),
        FilterIconEntry("sun", PhosphorIcons.Regular.Sun, PhosphorIcons.Fill.Sun),
        FilterIconEntry("alien", PhosphorIcons.Regular.Alien, PhosphorIcons.Fill.Alien),
        FilterIconEntry("bugBeetle", PhosphorIcons.Regular.BugBeetle, PhosphorIcons.Fill.BugBeetle),
        FilterIconEntry("sealCheck", PhosphorIcons.Regular.SealCheck, PhosphorIcons.Fill.SealCheck),
        FilterIconEntry("equalizer", PhosphorIcons.Regular.Equalizer, PhosphorIcons.Fill.Equalizer),
        FilterIconEntry("microphone", PhosphorIcons.Regular.Microphone, PhosphorIcons.Fill.Microphone),
        FilterIconEntry("speakerHigh", PhosphorIcons.Regular.SpeakerHigh, PhosphorIcons.Fill.SpeakerHigh),
        FilterIconEntry("speakerSlash", PhosphorIcons.Regular.SpeakerSlash, PhosphorIcons.Fill.SpeakerSlash),
        FilterIconEntry("moon", PhosphorIcons.Regular.Moon, PhosphorIcons.Fill.Moon),
        FilterIconEntry("usb", PhosphorIcons.Regular.Usb, PhosphorIcons.Fill.Usb),
        FilterIconEntry("floppyDisk", PhosphorIcons.Regular.FloppyDisk, PhosphorIcons.Fill.FloppyDisk),
        FilterIconEntry("trash", PhosphorIcons.Regular.Trash, PhosphorIcons.Fill.Trash),
        FilterIconEntry("coffee", PhosphorIcons.Regular.Coffee, PhosphorIcons.Fill.Coffee),
    )

    // Tier 2: resolvable by key, not listed in keys
    private val secondaryIcons = listOf(
        FilterIconEntry("bookmarkSimple", PhosphorIcons.Regular.BookmarkSimple, PhosphorIcons.Fill.BookmarkSimple),
        FilterIconEntry("calendarPlus", PhosphorIcons.Regular.CalendarPlus, PhosphorIcons.Fill.CalendarPlus),
        FilterIconEntry("question", PhosphorIcons.Regular.Question, PhosphorIcons.Fill.Question),
        FilterIconEntry("folder", PhosphorIcons.Regular.Folder, PhosphorIcons.Fill.Folder),
        FilterIconEntry("copy", PhosphorIcons.Regular.Copy, PhosphorIcons.Fill.Copy),
        FilterIconEntry("circlesFour", PhosphorIcons.Regular.CirclesFour, null),
        FilterIconEntry("vinylRecord", PhosphorIcons.Regular.VinylRecord, PhosphorIcons.Fill.VinylRecord),
        FilterIconEntry("eye", PhosphorIcons.Regular.Eye, PhosphorIcons.Fill.Eye),
        FilterIconEntry("eyeSlash", PhosphorIcons.Regular.EyeSlash, PhosphorIcons.Fill.EyeSlash),
        FilterIconEntry("ghost", PhosphorIcons.Regular.Ghost, PhosphorIcons.Fill.Ghost),
    )

    // Tier 3: resolvable by key only
    private val tertiaryIcons = listOf(
        FilterIconEntry("list", PhosphorIcons.Regular.List, PhosphorIcons.Fill.List),
    )

    // Built once, from the tiers in primary, secondary, tertiary order. associateBy keeps the last
    // entry for a repeated key, so a key repeated in a later tier would shadow the earlier one.
    // All 43 keys across the 32 primary, 10 secondary and 1 tertiary entries are distinct, so each
    // resolves to its own entry.
    private val iconsByKey: Map<String, FilterIconEntry> =
        (primaryIcons + secondaryIcons + tertiaryIcons).associateBy { it.key }

    /** Keys of the primary icons. */
    val keys: List<String> = primaryIcons.map(FilterIconEntry::key)

    // Resolves any key from all three tiers, so a key missing from keys, such as ghost or list,
    // still returns its regular icon. An unknown key yields null.
    fun getRegularIcon(key: String): ImageVector? = iconsByKey[key]?.regular

    // Unlike getRegularIcon, the result comes from TangleIcons.instance.choose with the Fill
    // weight, which receives the key and both stored icons. For entries such as hash the filled
    // argument is null, and what is returned then is decided by choose.
    fun getFilledIcon(key: String): ImageVector? {
        // An unknown key returns null before choose is ever called.
        val entry = iconsByKey[key] ?: return null
        return TangleIcons.instance.choose(
            name = key,
            regular = entry.regular,
            filled = entry.filled,
            weight = TangleIconWeight.Fill,
        )
    }
}
