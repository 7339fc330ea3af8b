/*
 * Builds the user-facing text and Compose confirmation dialogs for merging duplicate tracks and
 * combining matches. The strings come from plain top-level functions, so the wording and the
 * singular or plural choice stay separate from layout. Each dialog composable passes those strings
 * into a TangleDialog header and footer. Three of the dialogs are text-only with no body. The
 * compact merge-all-above dialog uses an inset body that lists the two titles of each pair. Every
 * dialog sends both the header dismiss and the Cancel button to the caller's onDismiss, and only
 * the primary button calls onConfirm.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

fun autoResolveDuplicatesTitle(): String = "Auto-resolve duplicates?"

fun autoResolveDuplicatesBody(): String =
    "Tangle will combine the high-confidence duplicate pairs. Each pair will appear as one track in your library with unified details and list memberships. You can split a merged track later."

/**
 * Only a count of exactly 1 drops the "s": 1 gives "Merge 1 duplicate", while 0 or 3 give "Merge 0
 * duplicates" and "Merge 3 duplicates".
 */
fun mergeDuplicatesLabel(count: Int): String =
    "Merge $count duplicate${if (count == 1) "" else "s"}"

fun mergeAllAboveLabel(count: Int): String =
    "Merge all above ($count)"

fun mergeAllAboveTitle(): String = "Merge all above?"

fun mergeAllAboveBody(): String =
    "Tangle will merge this pair and every pair above it, from the top of the list through this one. Each pair will appear as one track in your library. You can split a merged track later."

/** Title for the compact merge-all-above confirmation sheet. */
fun mergePairsTitle(count: Int): String =
    if (count == 1) "Merge 1 pair?" else "Merge $count pairs?"

/**
 * Body for the compact merge sheet. [unopenedCount] is the number of pairs that haven't been
 * opened yet; when it is zero no such line is shown.
 */
fun mergePairsBody(unopenedCount: Int): String {
    // Any value other than 0 or 1, including a negative one, takes the plural branch. For example,
    // 2 yields "Including 2 pairs you haven't opened. Each pair will appear as one track…". The
    // trailing space in each prefix keeps the sentences apart once they are joined.
    val prefix = when (unopenedCount) {
        0 -> ""
        1 -> "Including 1 pair you haven't opened. "
        else -> "Including $unopenedCount pairs you haven't opened. "
    }
    return "${prefix}Each pair will appear as one track in your library. " +
        "You can split a merged track later."
}

fun autoResolveMatchesTitle(): String = "Auto-resolve matches?"

fun autoResolveMatchesBody(): String =
    "Tangle will combine the strong matches, so each keeps one track list across its platforms. You can detach lists later."

/**
 * The plural suffix is "es": 1 gives "Combine 1 match" and 4 gives "Combine 4 matches".
 */
fun combineMatchesLabel(count: Int): String =
    "Combine $count match${if (count == 1) "" else "es"}"

@Composable
fun AutoResolveDuplicatesDialog(count: Int, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // The header dismiss and the footer Cancel button share the same onDismiss, so every close
    // path reaches the caller the same way. Body mode None means the header subtitle carries the
    // whole message.
    TangleDialog(
        header = TangleDialogHeader(
            title = autoResolveDuplicatesTitle(),
            subtitle = autoResolveDuplicatesBody(),
        ),
        onDismiss = onDismiss,
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.None,
        footer = TangleDialogFooter(
            primaryLabel = mergeDuplicatesLabel(count),
            onPrimary = onConfirm,
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
        ),
    )
}

@Composable
fun MergeAllAboveDialog(count: Int, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // This dialog reuses mergeDuplicatesLabel, so with a count of 5 the button reads "Merge 5
    // duplicates" while the title and body describe merging pairs.
    TangleDialog(
        header = TangleDialogHeader(
            title = mergeAllAboveTitle(),
            subtitle = mergeAllAboveBody(),
        ),
        onDismiss = onDismiss,
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.None,
        footer = TangleDialogFooter(
            primaryLabel = mergeDuplicatesLabel(count),
            onPrimary = onConfirm,
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
        ),
    )
}

@Composable
fun AutoResolveMatchesDialog(count: Int, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    TangleDialog(
        header = TangleDialogHeader(
            title = autoResolveMatchesTitle(),
            subtitle = autoResolveMatchesBody(),
        ),
        onDismiss = onDismiss,
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.None,
        footer = TangleDialogFooter(
            primaryLabel = combineMatchesLabel(count),
            onPrimary = onConfirm,
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
        ),
    )
}

/**
 * pairCount drives the title and the button label, while pairs drives the listed rows. Nothing
 * here ties the two together, so the list length can differ from the count shown. unopenedCount
 * only decides whether the "haven't opened" sentence appears.
 */
@Composable
fun CompactMergeAllAboveDialog(
    pairCount: Int,
    pairs: List<MergeAllAbovePair>,
    unopenedCount: Int,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography

    // Inset body mode is what gives this dialog room for the trailing content lambda that holds
    // the pair list.
    TangleDialog(
        header = TangleDialogHeader(
            title = mergePairsTitle(pairCount),
            subtitle = mergePairsBody(unopenedCount),
        ),
        onDismiss = onDismiss,
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = mergeDuplicatesLabel(pairCount),
            onPrimary = onConfirm,
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
        ),
    ) {
        // The test tag lets UI tests find the pair list. space12 separates one pair from the next.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("resolve-duplicates-compact-merge-all-above-pairs"),
            verticalArrangement = Arrangement.spacedBy(spacing.space12),
        ) {
            // An empty list leaves an empty column under the header. Each pair is a tight group at
            // space2, with titleA in medium weight and tone1 placed above titleB in regular weight
            // and the dimmer tone4, so the first title reads as the primary one.
            pairs.forEach { pair ->
                Column(verticalArrangement = Arrangement.spacedBy(spacing.space2)) {
                    TangleText(
                        text = pair.titleA,
                        style = typography.uiSmMedium,
                        color = DesignColors.DarkTheme.DarkPrimary.tone1,
                    )
                    TangleText(
                        text = pair.titleB,
                        style = typography.uiSmRegular,
                        color = DesignColors.DarkTheme.DarkPrimary.tone4,
                    )
                }
            }
        }
    }
}
