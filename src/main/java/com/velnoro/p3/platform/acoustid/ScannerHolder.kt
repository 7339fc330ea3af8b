package com.velnoro.p3.platform.acoustid

/**
 * Stand-in: the audio-fingerprint scanner (AcoustID's fpcalc) is an outside program this build does
 * not ship, so there is no scanner to warm. Main calls this hook after DI starts.
 */
fun warmScannerHolder() = Unit
