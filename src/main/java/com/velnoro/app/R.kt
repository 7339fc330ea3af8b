package com.velnoro.app

/**
 * The texts the Android-style callers look up by id; an id is the text itself, so [stringResource]
 * gives it back as it is.
 */
object R {
    object string {
        const val library_add_to_collection = "Add to collection"
    }
}

/** The text of a [R.string] id. */
fun stringResource(id: String): String = id
