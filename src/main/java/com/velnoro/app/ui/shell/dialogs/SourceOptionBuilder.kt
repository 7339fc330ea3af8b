package com.velnoro.app.ui.shell.dialogs

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.actionable
import com.velnoro.p3.domain.targets.CreationTargetResolver
import com.velnoro.p3.ui.tags.ListPresentationKind
import com.velnoro.p3.ui.tags.tagPresentationKind

/** Maps each actionable, non-file source to its [CreateListSourceOption] for the selected [kind];
 *  sources with a matching creation target come first, then by label. The library's own source is
 *  offered before its first list makes it. */
object SourceOptionBuilder {
fun buildSourceOptions(
    sources: List<Source>,
    kind: ListPresentationKind,
): List<CreateListSourceOption> =
    (sources.takeIf { list -> list.any { it is Source.Tangle } } ?: (sources + Source.Tangle(0)))
        .actionable()
        .filter { it !is Source.File }
        .map { source ->
            val target =
                CreationTargetResolver.resolve(source)
                    .firstOrNull { tag ->
                        tagPresentationKind(tag.tagKind) == kind
                    }
            // Only the first resolved tag whose presentation kind matches is kept; other matching
            // tags are ignored.
            CreateListSourceOption(
                source = source,
                label = source.displayName,
                creationTarget = target,
            )
        }
        .sortedWith(
            compareBy<CreateListSourceOption>(
                { it.creationTarget == null },
                { it.label.lowercase() },
            ),
        )
}
