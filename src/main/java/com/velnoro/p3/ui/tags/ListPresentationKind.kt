package com.velnoro.p3.ui.tags

import com.velnoro.p3.domain.core.PlatformListKind
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.ui.designsystem.components.TangleCardListType

/** How a list is presented: its icon, its name for the kind and the filters that apply to it. */
enum class ListPresentationKind { Playlist, Tag, Purchased, Liked, Wishlist, Folder, Usb, ExternalHarddrive, Hidden }

fun tagPresentationKind(tag: Tag): ListPresentationKind? = tag.presentationKind()

fun tagPresentationKind(kind: PlatformListKind): ListPresentationKind? = kind.toPresentationKind()

@JvmName("tagPresentationKindOf")
fun Tag.tagPresentationKind(): ListPresentationKind? = presentationKind()

fun presentationKindOf(tag: Tag): ListPresentationKind? = tag.presentationKind()

fun tagKindOf(kind: PlatformListKind): ListPresentationKind? = kind.toPresentationKind()

fun tagDisplayName(kind: ListPresentationKind?): String = kind.displayName()

fun tangleCardListLabel(type: TangleCardListType): String = type.label()
