package com.velnoro.player.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.velnoro.p3.playback.playon.PlayOnController
import org.koin.compose.koinInject

/** Play On can move playback from here: a session is signed in and the account's devices are listed. */
@Composable
fun isPlayOnAvailable(): Boolean = koinInject<PlayOnController>().isAvailable.collectAsState().value
