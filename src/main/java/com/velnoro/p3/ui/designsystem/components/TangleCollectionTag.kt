/*
 * Draws a pill-shaped tag for a music source collection, with its icon, label, status styling and
 * optional click handling. TangleCollectionTag picks the tag's shape and padding from the size,
 * its colours from tagColors, and its icons from sourceIcon and tagColorFilter. It then stacks the
 * modifiers and lays out icon, text and an optional check mark in a Row. An Overflow kind is
 * handed off entirely to CollectionTagOverflow, which draws a neutral count-style chip instead.
 * Hover state comes from a remembered interaction source and only changes colours when an onClick
 * is given.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.music.ui.designsystem.icons.SourceIcon
import com.velnoro.music.ui.designsystem.icons.SourceIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleSourceIconAppearance
import com.velnoro.music.ui.designsystem.icons.rememberSourceIconPainter
import com.velnoro.p3.ui.designsystem.modifiers.clickableNoIndication
import com.velnoro.p3.ui.designsystem.tokens.color.background.FilesBackgroundColors
import com.velnoro.p3.ui.designsystem.tokens.color.background.NeutralBackgroundColors
import com.velnoro.p3.ui.designsystem.tokens.color.background.TangleBackgroundColors
import com.velnoro.p3.ui.designsystem.tokens.color.border.FilesBorderColors
import com.velnoro.p3.ui.designsystem.tokens.color.border.NeutralBorderColors
import com.velnoro.p3.ui.designsystem.tokens.color.border.TangleBorderColors
import com.velnoro.p3.ui.designsystem.tokens.color.brand.AppleMusicColors
import com.velnoro.p3.ui.designsystem.tokens.color.brand.BandcampColors
import com.velnoro.p3.ui.designsystem.tokens.color.brand.GenericSourceColors
import com.velnoro.p3.ui.designsystem.tokens.color.brand.ITunesColors
import com.velnoro.p3.ui.designsystem.tokens.color.brand.SoundcloudColors
import com.velnoro.p3.ui.designsystem.tokens.color.brand.SpotifyColors
import com.velnoro.p3.ui.designsystem.tokens.color.brand.YouTubeColors
import com.velnoro.p3.ui.designsystem.tokens.color.icon.FilesIconColors
import com.velnoro.p3.ui.designsystem.tokens.color.icon.NeutralIconColors
import com.velnoro.p3.ui.designsystem.tokens.color.icon.TangleIconColors
import com.velnoro.p3.ui.designsystem.tokens.color.text.NeutralTextColors
import com.velnoro.p3.ui.designsystem.tokens.color.text.TangleTextColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens.IconSizes
import com.velnoro.p3.ui.designsystem.tokens.states.StateColors

/**
 * Renders one collection tag. When stackedKinds is non-empty it shows up to three overlapping
 * source icons in place of the single icon. The status decides the border style, the
 * strike-through, the trailing check mark and the accessibility text.
 */
@Composable
fun TangleCollectionTag(
    label: String,
    source: SourceKind,
    modifier: Modifier = Modifier,
    size: TangleCollectionTagSize = TangleCollectionTagSize.Small,
    status: TangleCollectionTagStatus = TangleCollectionTagStatus.Normal,
    onClick: (() -> Unit)? = null,
    semanticDescription: String? = null,
    stackedKinds: List<SourceKind> = emptyList()
) {
    // The label, source and status under the names the drawing below uses.
    val content = label
    val kind = source
    val collectionTagStatus = status
    // Overflow returns before any remembered state is created, so an overflow chip shares none of
    // the drawing below.
    if (kind == SourceKind.Overflow) {
        CollectionTagOverflow(
            label = content,
            modifier = modifier,
            size = size,
            onClick = onClick,
            semanticDescription = semanticDescription
        )
        return
    }

    val interactionSource = remember { MutableInteractionSource() }
    // Stays false unless onClick is set, because the hoverable modifier that feeds this source is
    // only attached for clickable tags.
    val hovered by interactionSource.collectIsHoveredAsState()
    val spacing = TangleDesignSystem.spacing
    val radii = TangleDesignSystem.radii
    val strokes = TangleDesignSystem.strokes
    val typography = TangleDesignSystem.typography
    val isStackedTag = stackedKinds.isNotEmpty()
    // Hover colours apply only to clickable tags, so a non-clickable tag never changes background
    // under the pointer.
    val isHoveredClickable = onClick != null && hovered
    // The primary kind always comes first, duplicates are dropped and at most three are kept. For
    // example, Files with stacked [Files, Tangle, Web, Generic] gives [Files, Tangle, Web].
    val stackedKindsForDisplay = if (isStackedTag) {
        buildList {
            add(kind)
            addAll(stackedKinds)
        }.distinct().take(3)
    } else {
        emptyList()
    }
    // A stacked tag uses a neutral palette only in Normal status. For any other status it falls
    // through to the primary kind's palette, so status colours still win.
    val colors = when {
        isStackedTag && collectionTagStatus == TangleCollectionTagStatus.Normal -> CollectionTagColors(
            icon = NeutralIconColors.inverted,
            border = NeutralBorderColors.standard,
            background = if (isHoveredClickable) NeutralBackgroundColors.level2Hovered else NeutralBackgroundColors.level2,
            text = NeutralTextColors.primary,
        )
        else -> tagColors(kind, collectionTagStatus, isHoveredClickable)
    }
    // Small tags use the medium radius token and all other sizes use the large one. The same test
    // drives icon size, padding and text style below.
    val tagShape = RoundedCornerShape(
        if (size == TangleCollectionTagSize.Small) radii.spacingMd else radii.spacingLg
    )
    val iconSize = if (size == TangleCollectionTagSize.Small) {
        IconSizes.size16
    } else {
        IconSizes.size24
    }
    // The outer padding differs by size only. Text padding is added on top of it, so the label
    // sits further in than the icon.
    val paddingValues = if (size == TangleCollectionTagSize.Small) {
        PaddingValues(horizontal = spacing.space4, vertical = spacing.space2)
    } else {
        PaddingValues(horizontal = spacing.space6, vertical = spacing.space4)
    }
    val textPadding = if (size == TangleCollectionTagSize.Small) {
        PaddingValues(horizontal = spacing.space3, vertical = spacing.space2)
    } else {
        PaddingValues(horizontal = spacing.space3, vertical = spacing.space3)
    }
    val sourceIcon = sourceIcon(kind, collectionTagStatus)
    val iconFilter = tagColorFilter(kind, collectionTagStatus)
    // Clip comes before background so the fill follows the rounded shape. Padding comes after the
    // click modifiers, so the padded area is part of the click and hover target.
    Row(
        modifier = modifier
            .clip(tagShape)
            .background(colors.background)
            .then(
                if (collectionTagStatus == TangleCollectionTagStatus.PendingCreation) {
                    // Pending creation swaps the solid border for a dashed one drawn over the
                    // content. Its corner radius is passed as a plain dp number (6 or 12) rather
                    // than taken from the radius tokens.
                    Modifier.drawDashedBorder(
                        strokeWidth = strokes.width1,
                        color = colors.border,
                        radius = if (size == TangleCollectionTagSize.Small) 6f else 12f
                    )
                } else {
                    Modifier.border(strokes.width1, colors.border, shape = tagShape)
                }
            )
            .then(
                if (onClick != null) {
                    Modifier
                        .hoverable(interactionSource)
                        .pointerHoverIcon(PointerIcon.Hand)
                        .clickableNoIndication(onClick = onClick)
                } else {
                    Modifier
                }
            )
            .padding(paddingValues)
            .semantics {
                // Tags without onClick get no button role, so they read as plain content.
                if (onClick != null) role = Role.Button
                // An explicit semanticDescription replaces the generated one entirely; the
                // generated text is built by tagDescription.
                contentDescription = semanticDescription ?: tagDescription(kind, content, collectionTagStatus)
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(spacing.space3)
    ) {
        // Icon choice runs in order: stacked icons, then the single source icon, then a generic
        // list-search glyph when the kind has no icon.
        if (isStackedTag) {
            // Stacked icons overlap each other by a third of their size.
            Row(
                horizontalArrangement = Arrangement.spacedBy(-(iconSize / 3))
            ) {
                // Kinds with no icon for the current status are skipped, so a stack can show fewer
                // icons than stackedKindsForDisplay holds.
                stackedKindsForDisplay.forEach { stackedKind ->
                    sourceIcon(stackedKind, collectionTagStatus)?.let { stackedIcon ->
                        Image(
                            painter = rememberSourceIconPainter(stackedIcon),
                            contentDescription = null,
                            modifier = Modifier.size(iconSize),
                            colorFilter = tagColorFilter(stackedKind, collectionTagStatus),
                        )
                    }
                }
            }
        } else if (sourceIcon != null) {
            Image(
                painter = rememberSourceIconPainter(sourceIcon),
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                colorFilter = iconFilter,
            )
        } else {
            // The fallback glyph is tinted with the palette's icon colour, while source images use
            // the colour filter from tagColor.
            TangleIcon(
                vector = AppIcons.listMagnifyingGlass(),
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = colors.icon,
            )
        }
        // The label stays on a single line and is cut with an ellipsis, so a long label never
        // makes the tag taller.
        TangleText(
            text = content,
            modifier = Modifier.padding(textPadding),
            style = (if (size == TangleCollectionTagSize.Small) typography.uiXsRegular else typography.uiSmRegular).copy(
                color = colors.text,
                textDecoration = if (collectionTagStatus == TangleCollectionTagStatus.PendingDeletion) {
                    // Pending deletion is shown by striking through the label, alongside the muted
                    // colours from tagColors.
                    TextDecoration.LineThrough
                } else {
                    null
                }
            ),
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
        // A combined tag gets a trailing check mark at the same size as the leading icon.
        if (collectionTagStatus == TangleCollectionTagStatus.Combined) {
            TangleIcon(
                vector = AppIcons.check(),
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = colors.icon,
            )
        }
    }
}

/**
 * Draws the overflow chip as a centred label on a fixed neutral background and border, with no
 * icon and no status styling.
 */
@Composable
private fun CollectionTagOverflow(
    label: String,
    modifier: Modifier,
    size: TangleCollectionTagSize,
    onClick: (() -> Unit)?,
    semanticDescription: String?,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val spacing = TangleDesignSystem.spacing
    val radii = TangleDesignSystem.radii
    val strokes = TangleDesignSystem.strokes
    val typography = TangleDesignSystem.typography
    val tagShape = RoundedCornerShape(
        if (size == TangleCollectionTagSize.Small) radii.spacingMd else radii.spacingLg
    )
    // The same hover rule as the main tag applies: the hovered shade needs both a click handler
    // and the pointer over the chip.
    val background = if (onClick != null && hovered) {
        NeutralBackgroundColors.level3Hovered
    } else {
        NeutralBackgroundColors.level3
    }
    // Small overflow chips use less horizontal padding (space3) than small regular tags (space4).
    // Larger sizes match the regular tag.
    val paddingValues = if (size == TangleCollectionTagSize.Small) {
        PaddingValues(horizontal = spacing.space3, vertical = spacing.space2)
    } else {
        PaddingValues(horizontal = spacing.space6, vertical = spacing.space4)
    }
    val textPadding = if (size == TangleCollectionTagSize.Small) {
        PaddingValues(horizontal = spacing.space3, vertical = spacing.space2)
    } else {
        PaddingValues(horizontal = spacing.space3, vertical = spacing.space3)
    }
    Box(
        modifier = modifier
            .clip(tagShape)
            .background(background)
            .border(strokes.width1, NeutralBorderColors.standard, shape = tagShape)
            .then(
                if (onClick != null) {
                    Modifier
                        .hoverable(interactionSource)
                        .pointerHoverIcon(PointerIcon.Hand)
                        .clickableNoIndication(onClick = onClick)
                } else {
                    Modifier
                }
            )
            .padding(paddingValues)
            .semantics {
                if (onClick != null) role = Role.Button
                // With no explicit description the label is read as a count, so a label of "+3" is
                // announced as "+3 hidden sources".
                contentDescription = semanticDescription ?: "$label hidden sources"
            },
        contentAlignment = Alignment.Center,
    ) {
        TangleText(
            text = label,
            modifier = Modifier.padding(textPadding),
            style = if (size == TangleCollectionTagSize.Small) typography.uiXsRegular else typography.uiSmRegular,
            color = NeutralTextColors.secondary,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Resolves the four tag colours. Combined and PendingDeletion ignore the kind entirely. Normal and
 * PendingCreation take a palette from the kind, with the hovered or plain background picked by the
 * hovered flag.
 */
fun tagColors(
    kind: SourceKind,
    collectionTagStatus: TangleCollectionTagStatus,
    hovered: Boolean,
): CollectionTagColors =
    when (collectionTagStatus) {
        TangleCollectionTagStatus.Combined -> CollectionTagColors(
            icon = TangleIconColors.primary,
            border = TangleBorderColors.standard,
            background = if (hovered) TangleBackgroundColors.hovered else TangleBackgroundColors.standard,
            text = TangleTextColors.standard,
        )
        TangleCollectionTagStatus.PendingDeletion -> CollectionTagColors(
            icon = NeutralIconColors.muted,
            border = StateColors.deletion.border ?: NeutralBorderColors.muted,
            background = if (hovered) NeutralBackgroundColors.level1Hovered else NeutralBackgroundColors.level1,
            text = NeutralTextColors.disabled,
        )
        else -> {
            // The when has no else branch, so every SourceKind must be listed here. A newly added
            // kind will not compile until it gets a palette.
            val palette = when (kind) {
                SourceKind.Spotify,
                SourceKind.SpotifyCsv -> SourceRole(
                    icon = SpotifyColors.icon,
                    border = SpotifyColors.border,
                    background = SpotifyColors.background,
                    backgroundHovered = SpotifyColors.backgroundHovered,
                )
                SourceKind.Soundcloud -> SourceRole(
                    icon = SoundcloudColors.icon,
                    border = SoundcloudColors.border,
                    background = SoundcloudColors.background,
                    backgroundHovered = SoundcloudColors.backgroundHovered,
                )
                SourceKind.Bandcamp -> SourceRole(
                    icon = BandcampColors.icon,
                    border = BandcampColors.border,
                    background = BandcampColors.background,
                    backgroundHovered = BandcampColors.backgroundHovered,
                )
                SourceKind.YouTube -> SourceRole(
                    icon = YouTubeColors.icon,
                    border = YouTubeColors.border,
                    background = YouTubeColors.background,
                    backgroundHovered = YouTubeColors.backgroundHovered,
                )
                SourceKind.Tangle -> SourceRole(
                    icon = TangleIconColors.primary,
                    border = TangleBorderColors.standard,
                    background = TangleBackgroundColors.standard,
                    backgroundHovered = TangleBackgroundColors.hovered,
                )
                SourceKind.Files -> SourceRole(
                    icon = FilesIconColors.primary,
                    border = FilesBorderColors.standard,
                    background = FilesBackgroundColors.standard,
                    backgroundHovered = FilesBackgroundColors.hovered,
                )
                // These kinds have no palette of their own and all share the generic source
                // colours.
                SourceKind.Rekordbox,
                SourceKind.Tidal,
                SourceKind.Discogs,
                SourceKind.Generic,
                SourceKind.MusicServer,
                SourceKind.MusicServerFunkwhale,
                SourceKind.MusicServerNavidrome,
                SourceKind.MusicServerAmpache,
                SourceKind.Web -> SourceRole(
                    icon = GenericSourceColors.icon,
                    border = GenericSourceColors.border,
                    background = GenericSourceColors.background,
                    backgroundHovered = GenericSourceColors.backgroundHovered,
                )
                SourceKind.AppleMusic -> SourceRole(
                    icon = AppleMusicColors.icon,
                    border = AppleMusicColors.border,
                    background = AppleMusicColors.background,
                    backgroundHovered = AppleMusicColors.backgroundHovered,
                )
                SourceKind.ITunes -> SourceRole(
                    icon = ITunesColors.icon,
                    border = ITunesColors.border,
                    background = ITunesColors.background,
                    backgroundHovered = ITunesColors.backgroundHovered,
                )
                // Overflow normally never reaches here, because TangleCollectionTag hands it off
                // earlier. It is listed so the when stays complete.
                SourceKind.Overflow -> SourceRole(
                    icon = NeutralIconColors.inverted,
                    border = NeutralBorderColors.standard,
                    background = NeutralBackgroundColors.level3,
                    backgroundHovered = NeutralBackgroundColors.level3Hovered,
                )
            }
            // Text colour is the same primary neutral for every kind. Only icon, border and
            // background vary by source.
            CollectionTagColors(
                icon = palette.icon,
                border = palette.border,
                background = if (hovered) palette.backgroundHovered else palette.background,
                text = NeutralTextColors.primary,
            )
        }
    }

/**
 * Pending deletion asks for the default icon appearance and every other status asks for the
 * branded one. The lookup may return null when the kind has no icon, which leads to the fallback
 * glyph.
 */
private fun sourceIcon(
    kind: SourceKind,
    status: TangleCollectionTagStatus,
): SourceIcon? {
    val appearance = when (status) {
        TangleCollectionTagStatus.Normal,
        TangleCollectionTagStatus.PendingCreation,
        TangleCollectionTagStatus.Combined -> TangleSourceIconAppearance.Branded
        TangleCollectionTagStatus.PendingDeletion -> TangleSourceIconAppearance.Default
    }
    return SourceIcons.sourceIcon(kind, appearance)
}

/**
 * A null colour from tagColor means no filter, so the image is drawn in its own colours.
 */
private fun tagColorFilter(
    kind: SourceKind,
    status: TangleCollectionTagStatus,
): ColorFilter? = tagColor(kind, status)?.let { color ->
    ColorFilter.tint(color)
}

/**
 * Gives the tint for a source icon. In the three active statuses, Files gets its own colour, other
 * kinds with an icon get the primary neutral, and kinds without an icon get null. Pending deletion
 * tints Files muted and every other kind primary.
 */
fun tagColor(
    kind: SourceKind,
    status: TangleCollectionTagStatus,
): Color? = when (status) {
    TangleCollectionTagStatus.Normal,
    TangleCollectionTagStatus.PendingCreation,
    TangleCollectionTagStatus.Combined -> when {
        kind == SourceKind.Files -> FilesIconColors.primary
        SourceIcons.hasSourceIcon(kind) -> NeutralIconColors.primary
        else -> null
    }
    TangleCollectionTagStatus.PendingDeletion -> when (kind) {
        SourceKind.Files -> NeutralIconColors.muted
        else -> NeutralIconColors.primary
    }
}

/**
 * Joins the kind's name, the label and a status phrase with ", ", and Normal adds no phrase. For
 * example, Files with label "Mixes" in PendingDeletion gives "Files, Mixes, pending deletion", and
 * in Normal gives "Files, Mixes".
 */
private fun tagDescription(
    kind: SourceKind,
    content: String,
    status: TangleCollectionTagStatus,
): String = listOfNotNull(
    kind.name,
    content,
    when (status) {
        TangleCollectionTagStatus.Normal -> null
        TangleCollectionTagStatus.PendingCreation -> "pending creation"
        TangleCollectionTagStatus.Combined -> "combined"
        TangleCollectionTagStatus.PendingDeletion -> "pending deletion"
    }
).joinToString(", ")

/**
 * Draws a dashed rounded outline over the content in the draw phase, so it adds no layout size.
 */
private fun Modifier.drawDashedBorder(
    strokeWidth: Dp,
    color: Color,
    radius: Float,
): Modifier = drawWithContent {
    // The content is drawn first so the dashes sit on top of the background.
    drawContent()
    val stroke = strokeWidth.toPx()
    // The rectangle is shrunk by one stroke width and offset by half of one, so the stroke centre
    // line keeps the whole stroke inside the bounds. For example, a 1 px stroke on a 40 by 20 px
    // tag draws a 39 by 19 rectangle at (0.5, 0.5).
    val width = size.width - stroke
    val height = size.height - stroke
    val cornerRadius = radius.dp.toPx()
    // Dashes and gaps are both 4 dp long, converted to pixels for the current density.
    drawRoundRect(
        color = color,
        topLeft = Offset(stroke / 2f, stroke / 2f),
        size = Size(width, height),
        cornerRadius = CornerRadius(cornerRadius, cornerRadius),
        style = Stroke(
            width = stroke,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f.dp.toPx(), 4f.dp.toPx())),
        ),
    )
}
