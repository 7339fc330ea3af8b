package com.velnoro.app.ui.shell.dialogs

/**
 * What the detach dialog splits: one list out of a pair, one list out of a larger combination, or a
 * whole combined group.
 */
enum class DetachDialogScenario { IndividualTwo, IndividualMultiple, Group }
