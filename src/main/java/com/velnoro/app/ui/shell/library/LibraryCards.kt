/*
 * Builds data for the library's top cards. It resets an empty card state, turns a Tag into a
 * list-style card with a linked counter and warning dot, maps a source name to a SourceKind, and
 * formats a relative sync label.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.ui.designsystem.components.TangleCardAppearance
import com.velnoro.p3.ui.designsystem.components.TangleCardDotTone
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.screens.tracks.sidebar.childKeyForTag
import com.velnoro.p3.ui.tags.tangleCardListLabel
import com.velnoro.p3.ui.tags.tangleCardListTypeOf
import com.velnoro.app.ui.shell.sidebar.toSourceKind
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * An empty card list resets the whole state to its defaults, dropping the title too.
 */
internal fun LibraryTopCardsState.normalizeTopCards(): LibraryTopCardsState =
  if (cards.isNotEmpty()) {
    this
  } else {
    LibraryTopCardsState()
  }

fun Tag.toTangleCardModel(
  linkedCount: Int,
  linkedIndex: Int,
  hasLinkGroup: Boolean,
): LibraryTopCardModel {
  // Throws IllegalArgumentException if the tag has no list type.
  val listType = requireNotNull(tangleCardListTypeOf())
  // Example: index 3 of 5 leaves 2, giving counter "3/5", a Warning dot and prefix length 1, the
  // length of "3". When the index is at least the count, the counter is just "5" with no dot.
  val count = (linkedCount - linkedIndex).coerceAtLeast(0)
  val countLabel = if (count > 0) {
    "$linkedIndex/$linkedCount"
  } else {
    linkedCount.toString()
  }

  return LibraryTopCardModel(
    id = childKeyForTag(this),
    appearance = TangleCardAppearance.List,
    title = this.name,
    secondary = tangleCardListLabel(listType),
    counter = countLabel,
    tooltip = if (linkGroupId != null && hasLinkGroup) {
      "$name \u2014 ${this.source.source.displayName}"
    } else {
      null
    },
    listType = listType,
    dotTone = if (count > 0) TangleCardDotTone.Warning else null,
    counterWarningPrefixLength = if (count > 0) {
      linkedIndex.toString().length
    } else {
      0
    },
  )
}

internal fun sourceKindFor(sourceName: String): SourceKind =
  sourceName.toSourceKind() ?: if (sourceName.equals("Files", ignoreCase = true)) {
    SourceKind.Files
  } else {
    SourceKind.Generic
  }

internal fun syncedLabel(lastSyncedAt: Instant): String {
  // A future timestamp gives a negative duration, which is clamped to 0 and reads "Synced just
  // now".
  val duration = Clock.System.now() - lastSyncedAt
  val hours = duration.inWholeHours.coerceAtLeast(0L)
  val days = duration.inWholeDays.coerceAtLeast(0L)

  // Months are whole 30-day blocks, so 75 days reads "Synced 2mo ago".
  return when {
    duration.inWholeMinutes.coerceAtLeast(0L) < 1L -> "Synced just now"
    hours < 1L -> "Synced ${duration.inWholeMinutes.coerceAtLeast(0L)}m ago"
    days < 1L -> "Synced ${hours}h ago"
    days < 30L -> "Synced ${days}d ago"
    else -> "Synced ${days / 30}mo ago"
  }
}
