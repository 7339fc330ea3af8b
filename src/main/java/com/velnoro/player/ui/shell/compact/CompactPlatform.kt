package com.velnoro.player.ui.shell.compact

/** Which phone platform's conventions the compact shell follows (bar height, back affordance). */
enum class CompactPlatform { Android, Ios }
