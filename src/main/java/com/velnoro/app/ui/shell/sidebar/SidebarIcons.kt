package com.velnoro.app.ui.shell.sidebar

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.velnoro.p3.domain.core.ListIconKey
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.FilterIcons
import com.velnoro.music.ui.designsystem.icons.ListIcons
import com.velnoro.music.ui.designsystem.icons.SourceIcon
import com.velnoro.music.ui.designsystem.icons.SourceIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleIconWeight
import com.velnoro.music.ui.designsystem.icons.TangleIcons
import com.velnoro.music.ui.designsystem.icons.TangleSemanticIcon
import com.velnoro.music.ui.designsystem.icons.TangleSourceIconAppearance
import com.velnoro.music.ui.designsystem.icons.colorsForSource
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import com.velnoro.p3.ui.tags.toIconKey

// Resolves sidebar item icons for branded, semantic, and source-specific rows.

/** Returns the icon descriptor for a sidebar item, preferring source artwork when available. */
fun iconFor(item: SidebarUiModel.SidebarItem): SidebarIcon? {
    // Each branch yields a non-null icon, and because this when is used as an expression over
    // SidebarItem, any new item subtype needs its own branch here.
    return when (item) {
        is SidebarUiModel.SidebarItem.IdleItem -> fromIconName(item.iconName)
        is SidebarUiModel.SidebarItem.MetricSourceItem -> {
            // The aggregate row is matched on its item key, not its source key, and gets the same
            // equalizer pair that the "library" static row uses.
            if (item.key == "source:all") {
                ofVectors(AppIcons.equalizerDefault(), AppIcons.equalizerFillDefault())
            } else {
                // Branded sources are resolved first, and only keys that sourceKindOf does not map
                // fall through to the generic chain.
                val kind = sourceKindOf(item.sourceKey)
                if (kind != null) {
                    sourceKindIcon(kind)
                } else {
                    // The generic fallbacks run in this order: files, storage, online, then the
                    // placeholder pair. For example, a normalized key "file" misses filesIcon and
                    // gets the outline/filled folder pair from storageIcon, while "files" gets the
                    // filled folder in both states, tinted by the source palette.
                    filesIcon(item.sourceKey)
                        ?: storageIcon(item.sourceKey)
                        ?: onlineIcon(item.sourceKey)
                        ?: ofVectors(AppIcons.placeholder(), AppIcons.placeholderFill())
                }
            }
        }
        is SidebarUiModel.SidebarItem.DropItem -> {
            // Only Favorites and Bookmarks keep a list icon. Any other presentation kind becomes
            // null here, so the key-prefix rules below decide the icon instead.
            val tagListIconKey =
                item.presentationKind
                    .toIconKey()
                    .takeIf { it == ListIconKey.Favorites || it == ListIconKey.Bookmarks }
            val tagListDefault = tagListIconKey?.let { ListIcons.listIcon(it) }
            // The selected vector is keyed to the same two list kinds, and null hands the choice
            // to the prefix chain below.
            val tagListSelected =
                when (tagListIconKey) {
                    ListIconKey.Favorites -> AppIcons.heartFill()
                    ListIconKey.Bookmarks -> AppIcons.bookmarkSimpleFill()
                    else -> null
                }
            // Only storage kinds are consulted as a fallback. Branded and online source keys
            // therefore end up with the tag icons, and a null sourceKey skips this lookup
            // entirely.
            val fallbackIcon = item.sourceKey?.let { storageIcon(it) }
            // The priority is list icon, then the playlist or tag key prefix, then the storage
            // icon, then the plain tag. For example, a Favorites drop item shows the Favorites
            // list icon and heartFill whatever its key is.
            val default =
                tagListDefault
                    ?: when {
                        item.key.startsWith("source-child:playlist:") -> AppIcons.playlist()
                        item.key.startsWith("source-child:tag:") -> AppIcons.tag()
                        else -> fallbackIcon?.defaultIcon ?: AppIcons.tag()
                    }
            val selected =
                tagListSelected
                    ?: when {
                        // Playlist rows keep the same vector when selected, so only the tint marks
                        // the selection.
                        item.key.startsWith("source-child:playlist:") -> AppIcons.playlist()
                        item.key.startsWith("source-child:tag:") -> AppIcons.tagFill()
                        else -> fallbackIcon?.selectedIcon ?: AppIcons.tagFill()
                    }
            // Drop items are the only rows here that set both tints explicitly, instead of relying
            // on the Vector defaults.
            SidebarIcon.Vector(
                defaultIcon = default,
                selectedIcon = selected,
                defaultTint = DesignColors.Light.Primary.tone4,
                selectedTint = DesignColors.Light.Secondary.tone2,
            )
        }
        is SidebarUiModel.SidebarItem.ExpandableItem -> {
            ofVectors(AppIcons.folder(), AppIcons.folderFill())
        }
        is SidebarUiModel.SidebarItem.OtherItem -> {
            // Removing the "static:" prefix lets "static:settings" match "settings" in systemIcon,
            // and an id without that prefix is passed through unchanged.
            SidebarIcon.Vector(
                defaultIcon = systemIcon(item.id.removePrefix("static:"), false),
                selectedIcon = systemIcon(item.id.removePrefix("static:"), true),
            )
        }
    }
}

/** Builds the branded/default icon pair for an explicit source kind. */
fun sourceKindIcon(kind: SourceKind): SidebarIcon.Source {
    // The unselected state uses the Branded appearance and the selected state the Default
    // appearance. requireNotNull throws IllegalArgumentException if either lookup yields null, so
    // every kind passed here needs both appearances in SourceIcons.
    return SidebarIcon.Source(
        defaultSource =
            requireNotNull(
                SourceIcons.sourceIcon(
                    kind = kind,
                    appearance = TangleSourceIconAppearance.Branded,
                )
            ),
        selectedSource =
            requireNotNull(
                SourceIcons.sourceIcon(
                    kind = kind,
                    appearance = TangleSourceIconAppearance.Default,
                )
            ),
    )
}

/**
 * One vector serves both states, and only the unselected tint is set, so the selected tint keeps
 * SidebarIcon.Vector's default.
 */
fun ofVectorColor(vector: ImageVector, color: Color? = null): SidebarIcon.Vector {
    return SidebarIcon.Vector(defaultIcon = vector, selectedIcon = vector, defaultTint = color)
}

/**
 * The optional tint applies to the unselected state only.
 */
fun ofVectors(
    defaultIcon: ImageVector,
    selectedIcon: ImageVector,
    defaultTint: Color? = null,
): SidebarIcon.Vector {
    return SidebarIcon.Vector(
        defaultIcon = defaultIcon,
        selectedIcon = selectedIcon,
        defaultTint = defaultTint,
    )
}

/**
 * The same semantic icon is paired with itself, using TangleIcons' default weight when unselected
 * and the Fill weight when selected.
 */
fun semanticIcon(icon: TangleSemanticIcon): SidebarIcon.Vector {
    return SidebarIcon.Vector(
        defaultIcon = TangleIcons.vector(icon),
        selectedIcon = TangleIcons.vector(icon, TangleIconWeight.Fill),
    )
}

/**
 * A null name, or one FilterIcons cannot resolve, falls back to the funnel icon. A missing filled
 * variant reuses whatever default was chosen, so the selected state always has a vector.
 */
fun fromIconName(iconName: String?): SidebarIcon.Vector {
    val default = iconName?.let { FilterIcons.getRegularIcon(it) } ?: AppIcons.funnelSimple()
    val selected = iconName?.let { FilterIcons.getFilledIcon(it) } ?: default
    return SidebarIcon.Vector(defaultIcon = default, selectedIcon = selected)
}

/**
 * Only "library" and "settings" have distinct selected vectors. "sync-and-merge" shows
 * arrowsClockwise in both states, and any other path gets the placeholder pair.
 */
private fun systemIcon(path: String, selected: Boolean): ImageVector {
    return when (path) {
        "library" ->
            if (selected) {
                AppIcons.equalizerFillDefault()
            } else {
                AppIcons.equalizerDefault()
            }
        "settings" ->
            if (selected) {
                AppIcons.gearFill()
            } else {
                AppIcons.gear()
            }
        "sync-and-merge" -> AppIcons.arrowsClockwise()
        else ->
            if (selected) {
                AppIcons.placeholderFill()
            } else {
                AppIcons.placeholder()
            }
    }
}

/**
 * Matching uses the normalized key, and null means "not a storage kind" so callers can chain
 * further lookups. For example, "cd" and "vinyl" share the disc pair, and "file" shares the folder
 * pair with "localfolder".
 */
fun storageIcon(sourceKey: String): SidebarIcon.Vector? {
    return when (normalizeKey(sourceKey)) {
        "localfolder" ->
            ofVectors(AppIcons.folder(), AppIcons.folderFill(), DesignColors.Light.Primary.tone4)
        "externalharddrive" ->
            ofVectors(AppIcons.hardDrive(), AppIcons.hardDriveFill(), DesignColors.Light.Primary.tone4)
        "usb" -> ofVectors(AppIcons.usb(), AppIcons.usbFill(), DesignColors.Light.Primary.tone4)
        "cd", "vinyl" -> ofVectors(AppIcons.disc(), AppIcons.discFill(), DesignColors.Light.Primary.tone4)
        "file" -> ofVectors(AppIcons.folder(), AppIcons.folderFill(), DesignColors.Light.Primary.tone4)
        else -> null
    }
}

/**
 * Only two online kinds are recognized, and each one uses a single vector for both states.
 */
private fun onlineIcon(sourceKey: String): SidebarIcon.Vector? {
    return when (normalizeKey(sourceKey)) {
        "web" -> ofVectorColor(AppIcons.globe(), DesignColors.Light.Primary.tone4)
        "opensubsonic" -> ofVectorColor(sourceVector(sourceKey), DesignColors.Light.Primary.tone4)
        else -> null
    }
}

/**
 * The raw key is passed to toSourceKind rather than the normalized one. If the catalog entry is
 * not a VectorIcon, the cast yields null and the database icon is used.
 */
private fun sourceVector(sourceKey: String): ImageVector {
    val kind = sourceKey.toSourceKind()
    return (SourceIcons.sourceIcon(kind) as? SourceIcon.VectorIcon)?.imageVector
        ?: AppIcons.database()
}

/**
 * This differs from storage rows, which use Primary.tone4 and an outline/filled pair. Here the
 * tint comes from the source's own palette primary.
 */
private fun filesIcon(sourceKey: String): SidebarIcon.Vector? {
    return when (normalizeKey(sourceKey)) {
        "files" -> {
            val vector = AppIcons.folderFill()
            SidebarIcon.Vector(
                defaultIcon = vector,
                selectedIcon = vector,
                defaultTint = colorsForSource(sourceKey).primary,
            )
        }
        else -> null
    }
}

/**
 * Variant keys collapse to one kind; for example, "itunesfile" maps to ITunes and "rekordboxtidal"
 * maps to Rekordbox, while "spotifycsv" keeps its own SpotifyCsv kind.
 */
private fun sourceKindOf(sourceKey: String): SourceKind? =
    when (normalizeKey(sourceKey)) {
        "applemusic" -> SourceKind.AppleMusic
        "bandcamp" -> SourceKind.Bandcamp
        "discogs" -> SourceKind.Discogs
        "itunes", "itunesfile" -> SourceKind.ITunes
        "rekordbox", "rekordboxfile", "rekordboxsoundcloud", "rekordboxtidal" ->
            SourceKind.Rekordbox
        "soundcloud" -> SourceKind.Soundcloud
        "spotify" -> SourceKind.Spotify
        "spotifycsv" -> SourceKind.SpotifyCsv
        "tangle" -> SourceKind.Tangle
        "tidal" -> SourceKind.Tidal
        "youtube", "youtubemusic" -> SourceKind.YouTube
        else -> null
    }

/** Returns the tone color associated with a source key or canonical Tangle brand. */
fun colorFor(sourceKey: String?): Color? {
    // A null key skips normalization and goes straight to colorsForSource(null). Only the
    // normalized "tangle" key overrides the palette's secondary color.
    return when (sourceKey?.let(::normalizeKey)) {
        "tangle" -> DesignColors.ContrastTheme.ContrastSecondary.tone2
        else -> colorsForSource(sourceKey).secondary
    }
}

/**
 * The canonical form is lowercased and then stripped of every character that is not a letter or
 * digit. For example, a canonical "Apple_Music" becomes "applemusic", which is the form that every
 * when-match in this file compares against.
 */
fun normalizeKey(value: String): String =
    SourceKeys.canonicalKey(value).lowercase().filter { it.isLetterOrDigit() }
