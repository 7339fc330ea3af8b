package com.velnoro.p3.domain.presentation

typealias TrackItem = com.velnoro.p3.domain.items.TrackItem

typealias PresentedLibraryTrack = com.velnoro.p3.domain.items.TrackItem
