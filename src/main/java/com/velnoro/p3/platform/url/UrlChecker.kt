package com.velnoro.p3.platform.url

/** The artwork loader reaches the one URL check under this name. */
typealias UrlChecker = com.velnoro.p3.platform.net.UrlChecker
