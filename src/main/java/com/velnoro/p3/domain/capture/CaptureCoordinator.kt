package com.velnoro.p3.domain.capture

/**
 * The program's one coordinator of captures (tracks taken from posts shared with the program),
 * created once at start by Main. The capture queue, search and recorder that it would tie together
 * are not in the program yet, so it holds and starts nothing.
 */
class CaptureCoordinator
