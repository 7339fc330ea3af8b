package com.velnoro.playlist.ui.shell.sharedplaylist

/**
 * The wording shared-list dialogs show. One `isTag` flag switches each phrase between the playlist
 * and the tag form.
 */
internal object SharedListText {
    /** "playlist" or "tag" — what to call the thing being shared when a sentence needs a noun. */
    fun kindLabel(isTag: Boolean): String = if (isTag) "tag" else "playlist"

    /** What a collaborator is allowed to do to it. */
    fun permissionPhrase(isTag: Boolean): String =
        if (isTag) "add and remove tracks" else "add, remove and reorder tracks"

    /**
     * Tells a follower-link recipient they can follow and see changes but not edit; the noun comes
     * from kindLabel.
     */
    fun followerLinkMessage(isTag: Boolean): String =
        "Anyone with the link and a Tangle subscription can follow this ${kindLabel(isTag)}. They " +
            "see your changes but can't edit it."

    /**
     * Wording for a collaborator link: the permission phrase differs, since tags cannot be
     * reordered.
     */
    fun linkAccessMessage(isTag: Boolean): String =
        "Anyone with this link and a Tangle subscription can ${permissionPhrase(isTag)}."

    /**
     * Offers both paths, a follow link or collaborator invites, naming what collaborators may do.
     */
    fun inviteMessage(isTag: Boolean): String =
        "Send a link to follow it, or invite collaborators to ${permissionPhrase(isTag)}."

    /** How to describe the access a collaborator has. */
    fun collaboratorAccessMessage(isTag: Boolean): String =
        "Collaborators can ${permissionPhrase(isTag)}."

    /** Who shared it and what you can do with it. */
    fun sharedByMessage(owner: String, canEdit: Boolean, isTag: Boolean): String =
        if (canEdit) "Shared by $owner. You can ${permissionPhrase(isTag)}."
        else "Shared by $owner. You follow this ${kindLabel(isTag)} and see changes as they happen."

    /**
     * Previews access before joining: canEdit picks the collaborator wording, otherwise the
     * follower wording.
     */
    fun accessMessage(canEdit: Boolean, isTag: Boolean): String =
        if (canEdit) "You'll be able to ${permissionPhrase(isTag)}."
        else "You'll follow this ${kindLabel(isTag)} and see changes as they happen."

    /** Turning editing off makes every collaborator a follower and stops collaborator links, so this
     *  asks first. */
    fun turnOffEditingTitle(name: String): String = "Turn off editing for “$name”?"

    /**
     * Body for the turn-off-editing prompt; pairs with turnOffEditingTitle and says how editing
     * comes back.
     */
    fun collaboratorWarningMessage(isTag: Boolean): String =
        "Collaborators will follow the ${kindLabel(isTag)} instead, and collaborator links stop " +
            "working. Inviting a collaborator again turns editing back on for them."
}
