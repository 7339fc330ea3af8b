/*
 * Declares nine plural string resources as lazy properties on Res.plurals. Each one points at a
 * byte range inside the single values/strings.commonMain.cvr file rather than at its own file. The
 * collector at the end copies them into a name-keyed map, reading each property and so
 * constructing it. The id adds a "plurals:" prefix, while the second argument and the map key use
 * the bare name.
 */
@file:OptIn(InternalResourceApi::class)

package lanvera.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/lanvera.composeapp.generated.resources/"

@delegate:ResourceContentHash(218388959)
internal val Res.plurals.days_ago: PluralStringResource by lazy {
      // The last two numbers are the start offset and the length: days_ago covers bytes 10 to 73,
      // and days_unit starts at 75, so each range ends one byte before the next begins. These
      // pairs must stay in step with the contents of the .cvr file.
      PluralStringResource("plurals:days_ago", "days_ago", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10, 64),
      ))
    }

@delegate:ResourceContentHash(-109058626)
internal val Res.plurals.days_unit: PluralStringResource by lazy {
      PluralStringResource("plurals:days_unit", "days_unit", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 75, 53),
      ))
    }

@delegate:ResourceContentHash(915298400)
internal val Res.plurals.hours_ago: PluralStringResource by lazy {
      PluralStringResource("plurals:hours_ago", "hours_ago", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 129, 69),
      ))
    }

@delegate:ResourceContentHash(-1344109546)
internal val Res.plurals.hours_unit: PluralStringResource by lazy {
      PluralStringResource("plurals:hours_unit", "hours_unit", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 199, 58),
      ))
    }

@delegate:ResourceContentHash(-65272769)
internal val Res.plurals.minutes_ago: PluralStringResource by lazy {
      PluralStringResource("plurals:minutes_ago", "minutes_ago", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 258, 75),
      ))
    }

@delegate:ResourceContentHash(-2042130274)
internal val Res.plurals.minutes_unit: PluralStringResource by lazy {
      PluralStringResource("plurals:minutes_unit", "minutes_unit", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 334, 64),
      ))
    }

@delegate:ResourceContentHash(783117582)
internal val Res.plurals.months_ago: PluralStringResource by lazy {
      PluralStringResource("plurals:months_ago", "months_ago", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 399, 70),
      ))
    }

@delegate:ResourceContentHash(946032825)
internal val Res.plurals.months_unit: PluralStringResource by lazy {
      PluralStringResource("plurals:months_unit", "months_unit", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 470, 63),
      ))
    }

/**
 * pending_changes ends at byte 600 (534 + 67 - 1), and the one string resource in
 * String0_commonMain.kt starts at 602, continuing the same layout.
 */
@delegate:ResourceContentHash(-2095334178)
internal val Res.plurals.pending_changes: PluralStringResource by lazy {
      PluralStringResource("plurals:pending_changes", "pending_changes", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 534, 67),
      ))
    }

/**
 * Nine entries are added in the same alphabetical order as the declarations; the keys are all
 * distinct, so none is overwritten.
 */
@InternalResourceApi
internal fun `_collectCommonMainPlurals0Resources`(map: MutableMap<String, PluralStringResource>) {
  map.put("days_ago", Res.plurals.days_ago)
  map.put("days_unit", Res.plurals.days_unit)
  map.put("hours_ago", Res.plurals.hours_ago)
  map.put("hours_unit", Res.plurals.hours_unit)
  map.put("minutes_ago", Res.plurals.minutes_ago)
  map.put("minutes_unit", Res.plurals.minutes_unit)
  map.put("months_ago", Res.plurals.months_ago)
  map.put("months_unit", Res.plurals.months_unit)
  map.put("pending_changes", Res.plurals.pending_changes)
}
