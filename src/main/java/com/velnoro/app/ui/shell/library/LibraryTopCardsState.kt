/*
 * Holds an optional title and the top cards to show.
 */
package com.velnoro.app.ui.shell.library

data class LibraryTopCardsState(
  val title: String? = null,
  val cards: List<LibraryTopCardModel> = emptyList(),
)
