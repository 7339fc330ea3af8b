/*
 * Matches, normalizes and labels filter values, and draws the section headings and rows of a
 * compact value list. The text helpers lowercase with Locale.ROOT and trim or collapse whitespace,
 * so comparisons ignore case and spacing. matchesFilterValues decides whether a search query hits
 * a group of options. CompactValueRow shows one selectable value with a checkbox, an optional
 * colour dot or icon, and a title with an optional subtitle, and reports its checked state to
 * accessibility services whether or not it is clickable.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleCheckbox
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.music.ui.designsystem.icons.TangleIconSize

import java.util.Locale

// Runs of whitespace, including non-breaking and narrow no-break spaces.
private val whitespaceRegex = Regex("[\\s\\u00A0\\u2007\\u202F]+")

/**
 * Lowercases, splits on each whitespace run, and rejoins with single spaces, dropping the empty
 * pieces left by leading or trailing runs; "  Hello" + non-breaking space + " World " becomes
 * "hello world".
 */
internal fun normalizeWords(value: String) = value
        .lowercase(Locale.ROOT)
        .split(whitespaceRegex)
        .filter(String::isNotEmpty)
        .joinToString(" ")

/**
 * True when the query is blank, when one normalized option contains the whole normalized query, or
 * when each query word appears somewhere among the options. For "rock jazz" against ["Rock",
 * "Smooth Jazz"], no option holds the phrase, but the joined haystack "rock smooth jazz" holds
 * both words, so it matches.
 */
internal fun matchesFilterValues(query: String, options: List<String>): Boolean {
    val terms = normalizeWords(query).split(' ').filter(String::isNotEmpty)
    if (terms.isEmpty()) {
        return true
    }

    // Options are joined with spaces and terms never contain a space, so a single term cannot
    // match across two options.
    val haystack = options.joinToString(" ") { option -> normalizeWords(option) }
    val normalizedQuery = normalizeWords(query)
    return options.any { option -> normalizeWords(option).contains(normalizedQuery) }
        || terms.all { term -> haystack.contains(term) }
}

/**
 * Only value is trimmed and lowercased, so entries of values must already be in that form. Inner
 * whitespace is not collapsed here.
 */
internal fun containsNormalized(value: String, values: Set<String>): Boolean = value
        .trim()
        .lowercase(Locale.ROOT) in values

internal fun selectedCountLabel(count: Int) = "SELECTED · $count"

/**
 * Uppercases the noun and appends S unless it already ends in S, so "genre" gives "ALL GENRES" and
 * "Albums" gives "ALL ALBUMS".
 */
internal fun allLabel(pluralNounUpper: String) =
    "ALL ${pluralNounUpper.trim().uppercase(Locale.ROOT).let { base ->
        if (base.endsWith("S")) base else "${base}S"
    }}"

/**
 * Returns the trimmed, lowercased keys that occur more than once rather than the raw strings, so
 * ["Rock", " rock", "Pop"] gives {"rock"}.
 */
internal fun findDuplicateValues(options: List<String>): Set<String> = options.groupingBy { raw ->
    raw.trim().lowercase(Locale.ROOT)
}.eachCount().filterValues { count -> count > 1 }.keys

@Composable
internal fun CompactValueSectionLabel(
    label: String,
) {
        val spacing = TangleDesignSystem.spacing
        // The heading semantics let screen readers jump between value sections.
        CompactFilterSectionLabel(
            text = label,
            modifier = Modifier.padding(top = spacing.space16, bottom = spacing.space4).semantics { heading() },
        )
}

@Composable
internal fun CompactValueRow(
    title: String,
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    icon: ImageVector? = null,
    color: Color? = null,
    enabled: Boolean = true,
    testTag: String? = null,
) {
        val spacing = TangleDesignSystem.spacing
        // Colours come from the fixed dark primary palette, not from a theme lookup.
        val colors = DesignColors.DarkTheme.DarkPrimary.instance
        // Rows are at least 48dp tall, or 56dp when a subtitle needs a second line. The clip comes
        // before the click modifier, so anything drawn after it, including press feedback, stays
        // inside the rounded shape. Disabled rows are dimmed to half opacity.
        Row(
                modifier = modifier
                .fillMaxWidth()
                .heightIn(min = if (subtitle == null) 48.dp else 56.dp)
                .clip(RoundedCornerShape(TangleDesignSystem.radii.medium))
                .then(
                        if (onClick != null) {
                            // The whole row takes the tap and announces itself as a checkbox.
                            // Without onClick, the row has no click handling.
                            Modifier.tangleClickable(
                                    enabled = enabled,
                                    role = Role.Checkbox,
                                    onClick = onClick,
                            )
                        } else {
                            Modifier
                        },
                ).semantics {
                    // The checked state is exposed even when the row is not clickable.
                    toggleableState = ToggleableState(selected)
                    stateDescription = if (selected) "Selected" else "Not selected"
                }.then(
                        if (testTag != null) {
                            Modifier.testTag(testTag)
                        } else {
                            Modifier
                        },
                ).alpha(if (enabled) 1f else 0.5f)
                .padding(vertical = spacing.space6),
                horizontalArrangement = Arrangement.spacedBy(spacing.space12),
                verticalAlignment = Alignment.CenterVertically,
        ) {
            TangleCheckbox(
                    selected,
                    null,
                    enabled = enabled,
            )
            // A colour dot takes precedence over an icon, so at most one leading mark is drawn.
            if (color != null) {
                Box(
                        modifier =
                                Modifier
                                .size(12.dp)
                                .clip(CircleShape)
                                .background(color),
                )
            } else if (icon != null) {
                TangleIcon(icon, null, size = TangleIconSize.Icon20, tint = colors.tone6)
            }
            // Weight 1 gives the text all remaining width, so long titles and subtitles ellipsize
            // on one line instead of widening the row.
            Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
            ) {
                TangleText(
                        text = title,
                        style =
                                TangleDesignSystem.typography.bodyMedium,
                        color = colors.tone1,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                )
                if (subtitle != null) {
                    TangleText(
                            text = subtitle,
                            style =
                                    TangleDesignSystem.typography.labelSmall,
                            color = colors.tone6,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
