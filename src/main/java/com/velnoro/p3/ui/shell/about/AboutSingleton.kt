package com.velnoro.p3.ui.shell.about

/** Anchor class for loading bundled resources. */
internal object AboutSingleton
