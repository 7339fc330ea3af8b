/*
 * Holds evidence rows sorted into three lists: matches, close matches, and differences or
 * unavailable.
 */
package com.velnoro.app.ui.shell.syncresolve

internal data class ResolveDuplicatesEvidenceGroups(
    val matches: List<ResolveDuplicatesEvidenceRow>,
    val closeMatches: List<ResolveDuplicatesEvidenceRow>,
    val differencesOrUnavailable: List<ResolveDuplicatesEvidenceRow>,
)
