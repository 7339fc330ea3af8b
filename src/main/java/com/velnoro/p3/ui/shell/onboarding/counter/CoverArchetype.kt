package com.velnoro.p3.ui.shell.onboarding.counter

/** The drawn patterns a generated cover is made of (CoverPainter draws each). */
internal enum class CoverArchetype { Arcs, Bars, Split, Burst, Grid }
