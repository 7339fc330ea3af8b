/*
 * Draws one row of the pending-capture library list as a Compose column: a header picked by the
 * row's kind, then a table-style track row, a compact track line or a shared-text status line.
 * CaptureListRow holds the row's hover, click-callback and window-position state and passes them
 * to modifiers. The helper composables below it keep no state of their own and read only the
 * PendingCaptureListItemUiModel and CaptureRow presentation they are given. Every artwork slot
 * goes through CaptureThumbnailTile, which shows a resolved remote image when there is one and
 * otherwise draws one of three fallbacks. While a capture is parsing, ParsingLabel takes the place
 * of count or status text, with a moving highlight unless reduceMotion is set.
 */
package com.velnoro.p3.ui.shell.library

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource

import com.velnoro.p3.domain.core.openUrl
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.ExpandToggle
import com.velnoro.p3.ui.designsystem.components.ExpandToggleState
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.CaptureProviderIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.music.ui.designsystem.icons.TangleIcons
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcon
import com.velnoro.p3.ui.designsystem.modifiers.clickableNoIndication
import com.velnoro.p3.ui.designsystem.tokens.BorderWidths
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.capture.CaptureRemoteThumbnail
import com.velnoro.p3.ui.capture.resolveSourceUrl as resolveThumbnailUrl
import com.velnoro.p3.ui.screens.tracks.uimodel.PendingCaptureListItemUiModel
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureListRowPresentation as CaptureRow
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureListRowKind
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureThumbnailFallback
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureTrackState
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureRowMapper.resolveSourceLabel as formatPlatformName
import com.velnoro.p3.ui.table.TableColumn
import com.velnoro.p3.ui.shell.branding.TangleLogoSymbol as TangleLogo
import com.velnoro.music.ui.designsystem.icons.TangleSemanticIcon
import lanvera.composeapp.generated.resources.Res
import lanvera.composeapp.generated.resources.track_artwork_placeholder

/**
 * Serves as the row's minimum height, the post header thumbnail size and the expand toggle's
 * minimum height, so these three line up.
 */
private val RowMinHeight = 56.dp
private val ThumbnailSize = 40.dp
/**
 * Start inset for track lines and shared-text status lines. It has the same value as
 * ThumbnailSize, so those lines start indented below the header.
 */
private val IndentSize = 40.dp
val LargeTileSize = 96.dp

/**
 * A non-null matchColumns changes two things: PostHeader shows an expand control, and the track
 * line is drawn as a table row. A PostChild row gets no header, so it shows only what the
 * track-line branch below draws, or nothing.
 */
@Composable
internal fun CaptureListRow(
    row: PendingCaptureListItemUiModel,
    kind: CaptureRow,
    selected: Boolean,
    options: CaptureRowOptions,
    modifier: Modifier = Modifier,
    reduceMotion: Boolean = false,
    /** Columns for the matched-track table; when set, the header shows an expand control. */
    matchColumns: List<TableColumn>? = null,
) {
    // The same interaction source feeds hoverable and collectIsHoveredAsState, so the background
    // can react to the pointer being over the row.
    val hoverSource = remember { MutableInteractionSource() }
    val isHovered by hoverSource.collectIsHoveredAsState()
    // The click handler receives getter lambdas rather than values. Together with
    // rememberUpdatedState, this means a click calls the latest callbacks even if the modifier
    // chain still holds lambdas from an earlier composition.
    val currentOnClick by rememberUpdatedState(options.onClick)
    val currentOnContextMenu by rememberUpdatedState(options.onContextMenu)
    // Set on every layout pass and read through a lambda, so the context handler gets the row's
    // position at click time. It stays Offset.Zero until the row is first positioned.
    var windowPosition by remember { mutableStateOf(Offset.Zero) }

    Column(
        modifier = modifier
            .hoverable(hoverSource)
            .onGloballyPositioned { windowPosition = it.positionInWindow() }
            .withRowBackground(selected, isHovered)
            .contextClickHandler(
                row.rowKey,
                { windowPosition },
                { currentOnClick },
                { currentOnContextMenu },
            )
            .semantics { this.selected = selected }
            .testTag("capture-phase-${row.phase.name}"),
    ) {
        when (kind.kind) {
            CaptureListRowKind.SharedText -> {
                SharedTextHeader(
                    row = row,
                    kind = kind,
                )
            }
            CaptureListRowKind.Post, CaptureListRowKind.PostWithTrack -> {
                PostHeader(
                    row = row,
                    kind = kind,
                    selected = selected,
                    expanded = options.expanded,
                    onToggle = options.onToggle,
                    showExpandControl = matchColumns != null,
                    reduceMotion = reduceMotion,
                )
            }
            // No header is drawn here. The rest of the row depends only on showsTrackLine and
            // matchColumns.
            CaptureListRowKind.PostChild -> {}
        }

        // Order of checks: the table row wins when columns are given, then the compact TrackLine.
        // The shared-text status line is drawn only when no track line is shown.
        if (kind.showsTrackLine && matchColumns != null) {
            CaptureTableTrackRow(row, kind, matchColumns, selected, options, Modifier, false)
        } else if (kind.showsTrackLine) {
            TrackLine(row = row, kind = kind)
        } else if (kind.kind == CaptureListRowKind.SharedText) {
            SharedTextStatusLine(row.statusLabel, kind.parsing, reduceMotion)
        }
    }
}

@Composable
private fun PostHeader(
    row: PendingCaptureListItemUiModel,
    kind: CaptureRow,
    selected: Boolean,
    expanded: Boolean,
    onToggle: () -> Unit,
    showExpandControl: Boolean,
    reduceMotion: Boolean,
) {
    val s = TangleDesignSystem.spacing()
    val tracksLabel = kind.trackCountLabel

    // When the expand control is present it fills the leading space, so start padding drops to
    // none. The bottom padding shrinks when a track line follows directly below.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = if (showExpandControl) s.none else s.xl,
                top = s.xl,
                end = s.xl,
                bottom = if (kind.showsTrackLine) s.xs else s.lg,
            ),
        horizontalArrangement = Arrangement.spacedBy(s.lg),
        verticalAlignment = Alignment.Top,
    ) {
        if (showExpandControl) {
            // The second argument is true only when a track-count label exists. The chevron test
            // tag is added only in that same case.
            ExpandToggle(
                expanded,
                tracksLabel != null,
                ExpandToggleState(selected, false, false),
                onToggle,
                Modifier
                    .heightIn(min = RowMinHeight)
                    .then(if (tracksLabel != null) Modifier.testTag("capture-group-chevron") else Modifier),
                false,
            )
        }

        // The thumbnail uses the 56dp row height. The source URL is passed as alt, and
        // CaptureThumbnailTile uses it together with url when resolving the image.
        CaptureThumbnailTile(
            url = row.thumbnailUrl,
            alt = row.sourceUrl,
            fallback = kind.thumbnailFallback,
            size = RowMinHeight,
            label = row.providerDisplayName,
            modifier = Modifier
                .then(if (showExpandControl) Modifier.padding(start = s.xs) else Modifier)
                .testTag("capture-row-artwork"),
        )

        // weight(1f) gives this text column all the width left after the toggle and thumbnail.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(s.xs)) {
            OriginLine(
                row = row,
                authorHandle = kind.originLabel,
            )
            kind.bodyText?.let { caption ->
                TangleText(
                    text = caption,
                    modifier = Modifier.testTag("capture-post-caption"),
                    style = TangleDesignSystem.typography().rowSubtitle,
                    color = DesignColors.Text.Neutral.body,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Order of precedence: parsing, then track count, then status line. With an expand
            // control, the count is joined into the meta text; for example "Post" and "3 tracks"
            // give "Post · 3 tracks". Without an expand control, the count becomes a clickable
            // chip at the end of the line.
            if (kind.parsing) {
                ParsingLabel(reduceMotion)
            } else if (tracksLabel != null && showExpandControl) {
                MetaLine(text = "${row.originKindLabel} · $tracksLabel")
            } else if (tracksLabel != null) {
                MetaLine(
                    text = row.originKindLabel,
                    trailing = {
                        TrackCountChip(
                            text = tracksLabel,
                            expanded = expanded,
                            onClick = onToggle,
                        )
                    },
                )
            } else if (kind.statusLine != null) {
                MetaLine(
                    text = kind.statusLine,
                    color = if (kind.trackState == CaptureTrackState.ReadFailed) {
                        DesignColors.Text.Status.error
                    } else {
                        DesignColors.Text.Neutral.muted
                    },
                    modifier = Modifier.testTag("capture-status-line"),
                )
            }
        }
    }
}

@Composable
private fun OriginLine(
    row: PendingCaptureListItemUiModel,
    authorHandle: String?,
) {
    // A blank URL counts as no URL. The badge then gets no click handler and no button semantics.
    val sourceUrl = row.sourceUrl?.takeIf { it.isNotBlank() }
    // A precomputed label is used first. If there is none, the creation time is formatted, and an
    // empty result hides the date entirely.
    val postedOnLabel = row.postedOnLabel ?: formatShortDate(row.createdAtMs)
    // The handle is only tagged when it adds something beyond the source label.
    val showsHandle = authorHandle != null && authorHandle != row.originKindLabel
    val s = TangleDesignSystem.spacing()
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(s.sm),
    ) {
        // The handler stays null when there is no usable URL, so the badge has nothing to open.
        val onOpenSource: (() -> Unit)? = sourceUrl?.let { url -> { openUrl(url) } }
        val iconModifier = if (sourceUrl != null) {
            Modifier.semantics {
                role = Role.Button
                contentDescription = "Open post on ${row.providerDisplayName}"
            }
        } else {
            Modifier
        }
        CaptureProviderIcons.Badge(row.provider, iconModifier, onOpenSource)
        // A missing handle is drawn as an empty string. The weighted text still takes up the
        // space, so the date stays at the end of the row.
        TangleText(
            text = authorHandle ?: "",
            modifier = Modifier
                .weight(1f)
                .then(if (showsHandle) Modifier.testTag("capture-author-handle") else Modifier),
            style = TangleDesignSystem.typography().rowMeta,
            color = DesignColors.Text.Neutral.strong,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (postedOnLabel.isNotEmpty()) {
            TangleText(
                text = postedOnLabel,
                modifier = Modifier.testTag("capture-posted-on"),
                style = TangleDesignSystem.typography().compactMonoLabel,
                color = DesignColors.Text.Neutral.muted,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun MetaLine(
    text: String,
    color: Color = DesignColors.Text.Neutral.muted,
    modifier: Modifier = Modifier,
    trailing: @Composable (() -> Unit)? = null,
) {
    val s = TangleDesignSystem.spacing()
    // The 32dp minimum keeps meta lines the same height whether or not a trailing chip is present.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 32.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(s.sm),
    ) {
        TangleText(
            text = text,
            modifier = Modifier.weight(1f),
            style = TangleDesignSystem.typography().compactMonoLabel,
            color = color,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The trailing content comes after the weighted text, so it sits at the end of the row.
        trailing?.invoke()
    }
}

@Composable
private fun TrackCountChip(
    text: String,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    val chipShape = RoundedCornerShape(TangleDesignSystem.radii().sm)

    // The outer box gives a 44dp minimum tap area, while the visible chip is only 32dp tall. It
    // uses the same test tag as the expand toggle. The two never appear together, because the chip
    // is shown only when showExpandControl is false.
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clickableNoIndication(onClick)
            .pointerHoverIcon(PointerIcon.Hand)
            .semantics {
                role = Role.Button
                stateDescription = if (expanded) "Expanded" else "Collapsed"
            }
            .testTag("capture-group-chevron"),
        contentAlignment = Alignment.Center,
    ) {
        val s = TangleDesignSystem.spacing()
        // clip comes before background so the fill follows the rounded shape instead of the layout
        // rectangle.
        Row(
            modifier = Modifier
                .clip(chipShape)
                .background(DesignColors.Surface.Elevated.fill)
                .border(
                    BorderWidths.width1,
                    DesignColors.Border.Subtle.line,
                    chipShape,
                )
                .heightIn(min = 32.dp)
                .padding(start = s.md, end = s.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(s.xs),
        ) {
            TangleText(
                text = text,
                style = TangleDesignSystem.typography().monoLabel,
                color = DesignColors.Text.Neutral.strong,
                maxLines = 1,
            )
            TangleIcon(
                TangleIcons.vector(TangleSemanticIcon.CaretDown),
                null,
                Modifier.rotate(if (expanded) 180f else 0f),
                TangleIconSize.Icon16,
                DesignColors.Icon.Neutral.secondary,
            )
        }
    }
}

@Composable
private fun SharedTextHeader(
    row: PendingCaptureListItemUiModel,
    kind: CaptureRow,
) {
    val s = TangleDesignSystem.spacing()
    // Shared text always uses the formatted creation time and ignores row.postedOnLabel, unlike
    // OriginLine.
    val postedOnLabel = formatShortDate(row.createdAtMs)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = s.xl, top = s.lg, end = s.xl, bottom = s.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(s.sm),
    ) {
        TangleMarkTile(size = 20.dp)
        // The body is wrapped in curly quotes. A null body still shows an empty pair of quotes.
        val quotedText = "“${kind.bodyText ?: ""}”"
        TangleText(
            text = quotedText,
            modifier = Modifier
                .weight(1f)
                .testTag("capture-text-query"),
            style = TangleDesignSystem.typography().compactMonoLabel,
            color = DesignColors.Text.Neutral.body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        TangleText(
            text = if (postedOnLabel.isEmpty()) "You" else "You · $postedOnLabel",
            modifier = Modifier.testTag("capture-posted-on"),
            style = TangleDesignSystem.typography().compactMonoLabel,
            color = DesignColors.Text.Neutral.muted,
            maxLines = 1,
        )
    }
}

@Composable
private fun SharedTextStatusLine(text: String, parsing: Boolean, reduceMotion: Boolean) {
    val s = TangleDesignSystem.spacing()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(
                start = IndentSize,
                end = s.xl,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(s.lg),
    ) {
        TangleMarkTile(size = ThumbnailSize)
        if (parsing) {
            ParsingLabel(reduceMotion)
        } else {
            TangleText(
                text = text,
                style = TangleDesignSystem.typography().rowSubtitle,
                color = DesignColors.Text.Neutral.muted,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun TrackLine(
    row: PendingCaptureListItemUiModel,
    kind: CaptureRow,
) {
    val s = TangleDesignSystem.spacing()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(
                start = IndentSize,
                top = s.xs,
                end = s.xl,
                bottom = s.sm,
            )
            .alpha(if (row.isEmptySlide) 0.55f else 1f)
            .testTag("capture-track-line"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(s.lg),
    ) {
        CaptureThumbnailTile(
            url = kind.trackArtworkUrl,
            alt = null,
            fallback = if (kind.kind == CaptureListRowKind.SharedText) CaptureThumbnailFallback.TangleMark else CaptureThumbnailFallback.Placeholder,
            size = ThumbnailSize,
            label = row.title,
        )

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(s.xxs),
        ) {
            TangleText(
                text = row.title,
                style = TangleDesignSystem.typography().rowTitle,
                color = DesignColors.Text.Neutral.strong,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank artist and a null status are both dropped before joining. For example,
            // artist "A" with status "Slide 2" gives "A · Slide 2", and if both are missing the
            // second line is not drawn. The test tag is added only when a status label is present.
            val artistStatus = listOfNotNull(
                row.artist.takeIf { it.isNotBlank() },
                row.statusLabel,
            ).joinToString(" · ")
            if (artistStatus.isNotEmpty()) {
                TangleText(
                    text = artistStatus,
                    modifier = if (row.statusLabel != null) Modifier.testTag("capture-slide-label") else Modifier,
                    style = TangleDesignSystem.typography().compactMonoLabel,
                    color = DesignColors.Text.Neutral.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // The status area is placed after the weighted text column, at the end of the line.
        CaptureTrackStatus(kind)
    }
}

@Composable
fun CaptureMatchedPlatformIcons(
    platforms: List<String>,
    modifier: Modifier = Modifier,
) {
    // At most four platforms get an icon. For example, six platforms give four icon slots plus
    // "+2". Entries for which findSourceKind returns null take a slot but draw nothing, so fewer
    // icons can appear while the overflow number stays the same.
    val visible = platforms.take(4)
    val overflow = platforms.size - visible.size
    // The spoken description lists every platform, including those past the first four.
    val description = "Found on " + platforms.joinToString(", ") { formatPlatformName(it) }
    val space = TangleDesignSystem.spacing()
    Row(
        modifier = modifier
            .semantics(mergeDescendants = true) { contentDescription = description }
            .testTag("capture-match-icons"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(space.xs),
    ) {
        visible.forEach { provider ->
            val platformKind = findSourceKind(provider)
            if (platformKind != null) {
                TangleSourceIcon(
                    platformKind,
                    Modifier
                        .size(18.dp)
                        .testTag("capture-match-icon-$provider"),
                )
            }
        }
        if (overflow > 0) {
            TangleText(
                text = "+$overflow",
                style = TangleDesignSystem.typography().countLabel,
                color = DesignColors.Text.Neutral.muted,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun ParsingLabel(reduceMotion: Boolean) {
    val highlightColor = DesignColors.Surface.Muted.highlight
    // With reduceMotion set, no infinite transition is created at all. Switching the flag while
    // the label is shown therefore adds or removes the transition from composition.
    val sweepModifier: Modifier = if (reduceMotion) {
        Modifier
    } else {
        val transition = rememberInfiniteTransition(label = "captureParsingSweep")
        // Progress moves linearly from -0.5 to 1.5 every 1800ms and then restarts. The range
        // extends past 0 and 1 so the band can start and end fully outside the text.
        val progress by transition.animateFloat(
            initialValue = -0.5f,
            targetValue = 1.5f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1800, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "captureParsingSweepProgress",
        )
        // Highlight band sweeping across the drawn text.
        Modifier
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
            .drawWithContent {
                drawContent()
                // Worked example: with a width of 200, the band's half-width is 70. At progress
                // -0.5 the centre is -100 and the band covers -170 to -30, entirely left of the
                // text. At 1.5 the centre is 300 and the band covers 230 to 370, entirely to the
                // right.
                val center = progress * size.width
                val highlight = size.width * 0.35f
                drawRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(Color.Transparent, highlightColor, Color.Transparent),
                        startX = center - highlight,
                        endX = center + highlight,
                    ),
                    blendMode = BlendMode.SrcAtop,
                )
            }
    }
    TangleText(
        text = "Parsing…",
        modifier = Modifier
            .padding(top = TangleDesignSystem.spacing().xxs)
            .then(sweepModifier)
            .testTag("capture-parsing-indicator"),
        style = TangleDesignSystem.typography().rowMeta,
        color = DesignColors.Text.Neutral.muted,
        maxLines = 1,
    )
}

@Composable
internal fun CaptureThumbnailTile(
    url: String?,
    alt: String?,
    fallback: CaptureThumbnailFallback,
    size: Dp,
    label: String,
    modifier: Modifier = Modifier,
) {
    // Resolution is keyed on url and alt, so it runs again only when one of them changes.
    val resolved = remember(url, alt) { resolveThumbnailUrl(url, alt) }
    // A null or blank result falls through to the fallback. The early return stops a fallback from
    // also being drawn under the remote image.
    if (!resolved.isNullOrBlank()) {
        CaptureRemoteThumbnail(
            resolved,
            alt,
            label,
            modifier.size(size),
            ContentScale.Crop,
            144,
        )
        return
    }
    when (fallback) {
        CaptureThumbnailFallback.TangleMark -> TangleMarkTile(size = size, modifier = modifier)
        // A bordered box with a text icon. The label serves as the icon's content description.
        CaptureThumbnailFallback.Text -> {
            Box(
                modifier = modifier
                    .size(size)
                    .background(DesignColors.Surface.Elevated.fill)
                    .border(
                        BorderWidths.width1,
                        DesignColors.Border.Subtle.line,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                TangleIcon(
                    TangleIcons.vector(TangleSemanticIcon.TextAa),
                    label,
                    Modifier,
                    TangleIconSize.Icon20,
                    DesignColors.Icon.Neutral.secondary,
                )
            }
        }
        // Uses the bundled placeholder, cropped to the tile size, with the label as its
        // description.
        CaptureThumbnailFallback.Placeholder -> {
            Image(
                painter = painterResource(Res.drawable.track_artwork_placeholder),
                contentDescription = label,
                modifier = modifier.size(size),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

@Composable
private fun TangleMarkTile(size: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(size)
            .background(DesignColors.Surface.Accent.subtle),
        contentAlignment = Alignment.Center,
    ) {
        // The logo is 62% of the tile, so a 40dp tile holds a logo of about 24.8dp and the 20dp
        // header tile holds one of about 12.4dp.
        TangleLogo(Modifier.size(size * 0.62f))
    }
}
