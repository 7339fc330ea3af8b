package com.velnoro.p3.domain.feedback

/** The feedback host reads the same notification under this name. */
typealias Feedback = FeedbackMessage

/**
 * One notification of the feedback host. A message replaces a shown one with the same [id]. The
 * host shows [title], then [message], [detail] and [hint] as its description, a Stop button for
 * [onStop] and up to two labelled actions.
 */
data class FeedbackMessage(
    val id: String,
    val title: String,
    val message: String?,
    val detail: String?,
    val hint: String?,
    val titleBadge: String?,
    val titleAccessibleName: String?,
    val icon: FeedbackIcon?,
    val intent: FeedbackIntent,
    val isLoading: Boolean,
    val progress: Float?,
    val autoDismiss: Boolean,
    val autoDismissMillis: Long?,
    val isDismissible: Boolean,
    val isShown: Boolean,
    val primaryLabel: String?,
    val onPrimary: (() -> Unit)?,
    val secondaryLabel: String?,
    val onSecondary: (() -> Unit)?,
    val onStop: (() -> Unit)?,
    val destination: FeedbackDestination?,
) {
    val key: String get() = id
    val fallbackMessage: String? get() = detail ?: hint
    val actionText: String? get() = primaryLabel
    val onAction: (() -> Unit)? get() = onPrimary
    val secondaryActionText: String? get() = secondaryLabel
    val onSecondaryAction: (() -> Unit)? get() = onSecondary

    companion object {
        /**
         * Builds a message from any of the shapes its callers use. The id may come as key, tag,
         * anchorKey, dedupeKey, ...; the title as title, headline, label or text, or as message
         * when nothing else names one (message is the body otherwise); the intent as intent,
         * severity, level, ... or from isError / isSuccess. [action] is the primary action's
         * callback, its label, or an intent. Without autoDismiss, a message stays when it is
         * sticky or persistent, ongoing, loading or has an action. The remaining flags (reason,
         * logToIncidents, replaceExisting, ...) change nothing here: a message always replaces the
         * one with its id.
         */
        operator fun invoke(
            id: String? = null, title: String? = null, message: String? = null, text: String? = null,
            label: String? = null, headline: String? = null, body: String? = null, summary: String? = null,
            description: String? = null, errorMessage: String? = null, detail: String? = null,
            detailBody: String? = null, showDetail: Boolean = true, statusText: String? = null,
            key: String? = null, tag: String? = null, anchorKey: String? = null, dedupeKey: String? = null,
            dedupeId: String? = null, windowId: String? = null, type: String? = null, channel: String? = null,
            ongoingTriggerId: String? = null, groupKey: String? = null, category: String? = null, source: Any? = null,
            intent: FeedbackIntent? = null, severity: FeedbackIntent? = null, level: FeedbackIntent? = null,
            feedbackIntent: FeedbackIntent? = null, originIntent: FeedbackIntent? = null, accent: FeedbackIntent? = null,
            isError: Boolean? = null, isSuccess: Boolean? = null, icon: FeedbackIcon? = null,
            titleBadge: String? = null, titleAccessibleName: String? = null,
            actionLabel: String? = null, actionText: String? = null, showAction: Boolean = true, action: Any? = null,
            onAction: (() -> Unit)? = null, dismiss: (() -> Unit)? = null,
            secondaryActionLabel: String? = null, onSecondaryAction: (() -> Unit)? = null, onDismiss: (() -> Unit)? = null,
            isLoading: Boolean = false, ongoing: Boolean = false, progress: Float? = null, showProgress: Boolean = true,
            autoDismiss: Boolean? = null, durationMillis: Long? = null, persistent: Boolean? = null, sticky: Boolean? = null,
            isSticky: Boolean? = null, isPersistent: Boolean? = null,
            dismissible: Boolean? = null, closable: Boolean? = null, showDismiss: Boolean? = null,
            visual: Boolean = true, destination: FeedbackDestination? = null,
            reason: String? = null, errorCode: String? = null, area: String? = null, event: String? = null,
            debugLabel: String? = null, debugCode: String? = null, logToIncidents: Boolean = false,
            scrollToBottom: Boolean = false, canOpenIssue: Boolean = false, replaceExisting: Boolean = true,
            dedupeByKey: Boolean = true, allowDuplicate: Boolean = false, debounced: Boolean = false,
            isRecoverable: Boolean = false, isUndoable: Boolean = false, dynamic: Boolean = false,
            announce: Boolean = false, iconEmphasis: Boolean = true, dismissOnAction: Boolean = true,
            dismissOnInteraction: Boolean = true,
        ): FeedbackMessage {
            val heading = title ?: headline ?: label ?: text
            val callback = (action as? Function0<*>)?.let { run -> { run(); Unit } }
            val onPrimary = onAction ?: callback ?: dismiss
            return FeedbackMessage(
                id = id ?: key ?: tag ?: anchorKey ?: dedupeKey ?: dedupeId ?: windowId ?: type ?: channel
                    ?: ongoingTriggerId ?: groupKey ?: category ?: source as? String ?: heading ?: message.orEmpty(),
                title = heading ?: message.orEmpty(),
                message = body ?: summary ?: description ?: errorMessage ?: message.takeIf { heading != null },
                detail = detail ?: detailBody?.takeIf { showDetail },
                hint = statusText,
                titleBadge = titleBadge,
                titleAccessibleName = titleAccessibleName,
                icon = icon,
                intent = intent ?: severity ?: level ?: feedbackIntent ?: originIntent ?: accent
                    ?: source as? FeedbackIntent ?: FeedbackIntent.Error.takeIf { isError == true }
                    ?: FeedbackIntent.Success.takeIf { isSuccess == true } ?: action as? FeedbackIntent
                    ?: FeedbackIntent.Info,
                isLoading = isLoading || ongoing,
                progress = progress?.takeIf { showProgress },
                autoDismiss = autoDismiss ?: (persistent ?: sticky ?: isSticky ?: isPersistent)?.not()
                    ?: !(ongoing || isLoading || onPrimary != null),
                autoDismissMillis = durationMillis,
                isDismissible = dismissible ?: closable ?: showDismiss ?: true,
                isShown = visual,
                primaryLabel = (actionLabel ?: actionText ?: action as? String)?.takeIf { showAction },
                onPrimary = onPrimary,
                secondaryLabel = secondaryActionLabel,
                onSecondary = onSecondaryAction,
                onStop = onDismiss,
                destination = destination,
            )
        }
    }
}
