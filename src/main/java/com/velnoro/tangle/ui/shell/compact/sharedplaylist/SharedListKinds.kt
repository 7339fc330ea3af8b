package com.velnoro.tangle.ui.shell.compact.sharedplaylist

/** The rows a list's shared-list actions show. */
enum class SharedListRowKind { Share, Sharing, CopyInviteLink, RenameLocked, Leave }

/** How a shared-list notice reads: information, a warning, an error, a success, or a supporter perk. */
enum class SharedNoticeTone { Info, Warning, Error, Success, Perk }

/** What a notice's button does: sign in, or see what supporting gives. */
enum class SharedNoticeAction { SignIn, SeeSupport }

/** Whether the share sheet's list is shared yet, and by whom. */
enum class ShareSheetMode { NotShared, Owner, Member }
