package com.velnoro.p3.app.sleep

/** The DI modules bind the one sleep policy under this name. */
typealias SleepPolicy = com.velnoro.p3.app.power.SleepPolicy
