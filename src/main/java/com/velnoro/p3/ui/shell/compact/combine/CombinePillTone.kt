package com.velnoro.p3.ui.shell.compact.combine

/** The six states a track's pill in the compact combine review can show. */
enum class CombinePillTone { Positive, Added, Progress, NeedsCheck, Muted, Problem }

/** The mark on a track's pill: in the list, to be added, not on the platform, to add, to review, to search. */
enum class CombineTrackMark { InList, WillBeAdded, NotOnPlatform, ToAdd, Review, Search }

/** The actions of the compact match check, one for one with the checker's. */
enum class MatchCheckActionKind { UseMatch, WrongMatch, SearchYourself, NotOnPlatform, Retry, Connect, Import }
