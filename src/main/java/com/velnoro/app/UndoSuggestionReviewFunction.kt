/*
 * Binds onUndoDismissSuggestion on the given view model into a callback taking a Long.
 */
package com.velnoro.app

import com.velnoro.dedupe.ui.screens.settings.LibrarySettingsViewModel

internal fun UndoSuggestionReviewFunction(viewModel: LibrarySettingsViewModel): (Long) -> Unit =
    viewModel::onUndoDismissSuggestion
