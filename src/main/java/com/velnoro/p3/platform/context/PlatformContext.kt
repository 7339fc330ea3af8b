package com.velnoro.p3.platform.context

/** The desktop platform the program runs on, as the settings view model is handed it. */
class PlatformContext
