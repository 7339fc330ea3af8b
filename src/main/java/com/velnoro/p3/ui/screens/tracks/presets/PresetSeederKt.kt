/*
 * Seeds a fixed set of example saved filters into the filter store, using the preferences
 * repository to record which preset ids have been handled. buildExamplePresets assembles five
 * filter payloads, and each is paired with a predicate over track attribute presence.
 * seedExamplePresets drops ids that are already known and checks the names of existing filters. It
 * runs the caller's analysis only when some preset still lacks a same-named filter, then saves the
 * presets whose predicate holds. Ids that were saved, or whose name was already taken, are added
 * to the known set, and the bundled-seeded flag can then be set.
 */
package com.velnoro.p3.ui.screens.tracks.presets

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.PlatformListKinds
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.TrackAttributePresence
import com.velnoro.p3.domain.filtering.BundledPresetIds
import com.velnoro.p3.domain.filtering.FilterRepository
import com.velnoro.p3.domain.filtering.SaveFailure
import com.velnoro.p3.domain.filtering.sourceKeysForValue
import com.velnoro.p3.ui.components.filters.DurationFilterOptions
import com.velnoro.p3.ui.components.filters.FilterColumnCatalog
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterConjunction
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.components.filters.FilterRowUi
import com.velnoro.p3.ui.filterstate.buildAdvancedPayload
import com.velnoro.p3.ui.filterstate.kindKey
import java.util.Locale

/**
 * Saves the example presets that are not yet recorded as known. Track attribute presence is only
 * requested when at least one missing preset has no saved filter of the same name.
 */
suspend fun seedExamplePresets(
    filterStore: FilterRepository,
    repository: PreferencesRepository?,
    includeSourceExamples: Boolean,
    analyze: suspend () -> TrackAttributePresence?
) {
    // Without a preferences repository there is nowhere to record known ids, so nothing is seeded.
    val store = repository ?: return
    // When bundled presets are enabled, the bundled ids are folded in here, so they are treated as
    // already seeded and are also persisted by saveKnownPresetIds below.
    val knownIds = getKnownPresetIds(store)
    // Presets with isSourceExample set are dropped when includeSourceExamples is false, which
    // leaves only the first three examples.
    val presets = buildExamplePresets().filter { includeSourceExamples || !it.isSourceExample }
    val missingPresets = presets.filter { !knownIds.contains(it.id) }
    if (missingPresets.isEmpty()) {
        return
    }

    // Names are compared after trimming and lowercasing, so an existing filter named " high energy
    // " clashes with a preset named "High Energy".
    val existingNames = filterStore.loadFilters().map { normalizeKey(it.name) }.toSet()
    val needsAnalysis = missingPresets.any { !existingNames.contains(normalizeKey(it.name)) }
    // Skipped when every missing preset already has a name clash. A null result means no unclashed
    // preset is saved on this call, and those ids stay unrecorded.
    val presence = if (needsAnalysis) {
        analyze()
    } else {
        null
    }

    val toSave = missingPresets.filter { preset ->
        // A filter with the same name already exists, so the preset counts as seeded.
        val shouldSave = if (existingNames.contains(normalizeKey(preset.name))) {
            true
        } else if (presence != null && preset.requiresData.invoke(presence)) {
            // True on success or on a DUPLICATE_NAME failure. Any other failure leaves the id
            // unrecorded, so a later call tries again.
            preset.saveExamplePreset(filterStore)
        } else {
            // A preset whose data predicate fails is not recorded either, so it is reconsidered on
            // later calls.
            false
        }
        shouldSave
    }

    val saved = toSave.map { it.id }
    if (saved.isEmpty()) {
        return
    }

    // knownIds may already include the bundled ids, so the whole union is persisted, not only the
    // newly saved ids.
    val updated = knownIds + saved
    store.saveKnownPresetIds(updated)
    // With bundled presets disabled, the flag is set only once every bundled id has reached the
    // known set through this seeding.
    if (!store.bundledPresetsEnabled() && updated.containsAll(BundledPresetIds.presetIds())) {
        store.markBundledSeeded(true)
    }
}

/**
 * With bundled presets enabled, the bundled ids count as known even though they were never saved
 * here.
 */
private fun getKnownPresetIds(repository: PreferencesRepository): Set<String> {
    val ids = repository.knownPresetIds()
    return if (repository.bundledPresetsEnabled()) {
        ids + BundledPresetIds.presetIds()
    } else {
        ids
    }
}

/**
 * Produces the comparison key for filter names: "  Works With Am " becomes "works with am".
 * Locale.ROOT keeps the lowercasing independent of the device locale.
 */
private fun normalizeKey(value: String): String {
    return value.trim().lowercase(Locale.ROOT)
}

/**
 * Saves the seed under its own id with an empty description, and returns whether that id may be
 * recorded as seeded.
 */
private suspend fun SavedFilterSeed.saveExamplePreset(filterStore: FilterRepository): Boolean {
    // The icon key travels inside the payload and replaces whatever iconResource the payload
    // already held.
    val payloadWithIcon = payload.copy(iconResource = iconKey)
    // A Right result counts as success, and a Left equal to DUPLICATE_NAME also yields true
    // because a filter with that name exists. Every other Left yields false.
    return filterStore.saveFilter(
        name = name,
        description = "",
        payload = payloadWithIcon,
        id = id
    ).fold(ifLeft = { error -> error == SaveFailure.DUPLICATE_NAME }, ifRight = { true })
}

/**
 * Each payload is a plain row list with no advanced rows. Each requiresData lambda names the track
 * attributes that must be present before that seed is saved.
 */
private fun buildExamplePresets(): List<SavedFilterSeed> {
    val highEnergyPayload = buildAdvancedPayload(
        rows = listOf(
            FilterRowUi.createFilterRow(
                columnId = FilterColumnId.Bpm,
                operator = FilterOperator.GreaterOrEqual,
                value = "120",
                catalog = FilterColumnCatalog
            )
        ),
        advancedRows = emptyList()
    )

    val worksWithAmPayload = buildAdvancedPayload(
        rows = listOf(
            FilterRowUi.createFilterRow(
                columnId = FilterColumnId.Key,
                operator = FilterOperator.Matches,
                value = "Am",
                catalog = FilterColumnCatalog
            )
        ),
        advancedRows = emptyList()
    )

    val durationRow = FilterRowUi.createFilterRow(
        columnId = FilterColumnId.Duration,
        operator = FilterOperator.Length,
        catalog = FilterColumnCatalog
    )
    val longOption = DurationFilterOptions.findLabel("long")
    // The value key "long" is stored with a display label from DurationFilterOptions, falling back
    // to a literal label when findLabel returns null.
    val longRow = durationRow.copyWithValues(values = listOf("long"), valueLabels = listOf(longOption ?: "Long (\u2265 6 min)"))
    val slowRow = FilterRowUi.createFilterRow(
        conjunction = FilterConjunction.And,
        columnId = FilterColumnId.Bpm,
        operator = FilterOperator.LessOrEqual,
        value = "90",
        catalog = FilterColumnCatalog
    )
    val longAndSlowPayload = buildAdvancedPayload(
        rows = listOf(longRow, slowRow),
        advancedRows = emptyList()
    )

    val notRekordboxRow = FilterRowUi.createFilterRow(
        columnId = FilterColumnId.HasLocalFile,
        operator = FilterOperator.Yes,
        catalog = FilterColumnCatalog
    )
    // The single typed value is replaced by every source key that sourceKeysForValue maps to it,
    // labelled with the source type's label.
    val rekordboxRow = FilterRowUi.createFilterRow(
        conjunction = FilterConjunction.And,
        columnId = FilterColumnId.Source,
        operator = FilterOperator.IsNot,
        value = "Rekordbox",
        catalog = FilterColumnCatalog
    ).copyWithValues(values = sourceKeysForValue("Rekordbox"), valueLabels = listOf(SourceType.REKORDBOX.label))
    val notRekordboxPayload = buildAdvancedPayload(
        rows = listOf(notRekordboxRow, rekordboxRow),
        advancedRows = emptyList()
    )

    // Matches tracks tagged with the kind key of the collection list kind. ANDed with the next
    // row, it selects those tracks that have no local file.
    val notDownloadedRow = FilterRowUi.createFilterRow(
        columnId = FilterColumnId.Tags,
        operator = FilterOperator.IsAny,
        catalog = FilterColumnCatalog
    ).copyWithValues(values = listOf(kindKey(PlatformListKinds.BANDCAMP_COLLECTION)))
    val notDownloadedLocalRow = FilterRowUi.createFilterRow(
        conjunction = FilterConjunction.And,
        columnId = FilterColumnId.HasLocalFile,
        operator = FilterOperator.No,
        catalog = FilterColumnCatalog
    )
    val notDownloadedPayload = buildAdvancedPayload(
        rows = listOf(notDownloadedRow, notDownloadedLocalRow),
        advancedRows = emptyList()
    )

    // These ids are what get stored as known, so changing an id makes that preset count as missing
    // on the next call.
    return listOf(
        SavedFilterSeed(
            id = "example-high-energy",
            iconKey = "lightning",
            payload = highEnergyPayload,
            requiresData = { it.hasBpm }
        ),
        SavedFilterSeed(
            id = "example-works-with-am",
            iconKey = "musicNote",
            payload = worksWithAmPayload,
            requiresData = { it.hasKey }
        ),
        SavedFilterSeed(
            id = "example-long-and-slow",
            iconKey = "coffee",
            payload = longAndSlowPayload,
            requiresData = { it.hasBpm }
        ),
        SavedFilterSeed(
            id = "example-files-not-in-rekordbox",
            iconKey = "floppyDisk",
            payload = notRekordboxPayload,
            requiresData = { it.hasLocalFile && it.hasSources },
            isSourceExample = true
        ),
        SavedFilterSeed(
            id = "example-bandcamp-not-downloaded",
            iconKey = "disc",
            payload = notDownloadedPayload,
            requiresData = { it.hasBandcampLinked && it.hasBandcampCollectionTag },
            isSourceExample = true
        )
    )
}
