package com.velnoro.p3.domain.fingerprint

/** What comparing two tracks' audio found: the same recording or different ones. */
enum class AudioVerdict { Same, Different }
