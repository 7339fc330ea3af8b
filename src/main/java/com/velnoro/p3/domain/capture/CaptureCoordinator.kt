package com.velnoro.p3.domain.capture

/**
 * The program's one coordinator of captures (tracks taken from posts shared with the program),
 * created once at start by Main. Captures come in by a post or link shared to Tangle from another
 * app (the phone's share sheet, the browser extension), a way in that the program does not hold,
 * and Main only creates it, so it holds and starts nothing.
 */
class CaptureCoordinator
