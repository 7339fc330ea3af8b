/*
 * Binds mergeSelected on the given view model into a callback taking a list of Long values.
 */
package com.velnoro.app

import com.velnoro.dedupe.ui.screens.settings.LibrarySettingsViewModel

internal fun MergeAllSuggestionsFunction(viewModel: LibrarySettingsViewModel): (List<Long>) -> Unit =
    viewModel::mergeSelected
