/*
 * Holds a compact-shell back swipe's offset in an Animatable and turns it into per-frame values
 * for the leaving and arriving pages. A caller sets the current page first, then calls
 * animateSwipe, which animates the offset to 1 to dismiss or to 0 to cancel. During the animation,
 * getExitSpec and getEnterSpec pass offset and style to the companion's pure functions to get each
 * frame. When the animation finishes or is interrupted, the state records the dismiss flag, may
 * raise a one-shot preview flag for the track page, clears the page and snaps the offset back to
 * 0.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import kotlin.math.abs
import kotlin.math.roundToInt

@Stable
internal class CompactBackSwipeState {
    /**
     * Starts at 0, and every animateSwipe ends by snapping back here, so each swipe begins from
     * rest.
     */
    private val offsetAnimatable = Animatable(0f)

    /** 当前动画方式。 */
    val style: CompactBackSwipeStyle by mutableStateOf(CompactBackSwipeStyle.Follow)

    /** 动画是否正在进行。 */
    private var running by mutableStateOf(false)

    /**
     * 从 [CompactPage.TrackPage] dismiss 后置为 true，由 [consumePreviewRequest] 读取并清除。
     */
    private var previewRequested = false

    val currentPage: CompactPage?
        get() = _currentPage

    val offset: Float get() = offsetAnimatable.value

    /**
     * 最近一次 [animateSwipe] 结束时的 dismiss 参数。
     */
    private var _dismissed = false

    val isDismissed: Boolean get() = _dismissed

    /**
     * 读取并重置预览返回标志。
     */
    fun consumePreviewRequest(): Boolean {
        // Read-then-clear makes the flag one-shot: a second call returns false until another
        // dismiss from TrackPage.
        val value = previewRequested
        previewRequested = false
        return value
    }

    /**
     * Compose state, so readers of currentPage recompose when a page is set or cleared by
     * animateSwipe.
     */
    private var _currentPage: CompactPage? by mutableStateOf(null)

    fun setCurrentPage(value: CompactPage?) {
        _currentPage = value
    }
    private fun updateRunning(value: Boolean) {
        running = value
    }

    /** 按当前 offset 与 style 计算退出页/进入页的帧。 */
    fun getExitSpec(reversed: Boolean): CompactPushFrame = Companion.exitSpecFor(offset, style, reversed)
    fun getEnterSpec(reversed: Boolean): CompactPushFrame = Companion.enterSpecFor(offset, style, reversed)

    companion object {
        /**
         * Preview 模式缩放使用的曲线。
         */
        val easing: Easing = CubicBezierEasing(0.1f, 0.1f, 0.0f, 1.0f)

        // 时长与剩余距离成正比，最短 80ms
        fun computeDuration(
            start: Float,
            end: Float,
            reversed: Boolean,
        ): Int {
            // For example, with reversed false, going from 0.4 to 1 takes 300 × 0.6 = 180 ms,
            // while 0.8 to 1 gives 60 ms, which is raised to 80.
            val baseDuration = if (reversed) 180 else 300
            return (baseDuration * abs(end - start)).roundToInt().coerceAtLeast(80)
        }

        /**
         * 进入页的帧；offset 先截断到 0..1。
         */
        fun enterSpecFor(
            offset: Float,
            style: CompactBackSwipeStyle,
            reversed: Boolean,
        ): CompactPushFrame {
            val progress = offset.coerceIn(0f, 1f)
            if (style == CompactBackSwipeStyle.Preview) {
                // alpha 在前 35% 进度内 1→0；scale 1→0.9（reversed 时保持 1）
                val entryAlpha = (1f - (progress / 0.35f).coerceAtMost(1f))
                val scale = if (reversed) 1f else 1f - 0.100000024f * easing.transform(progress)
                return CompactPushFrame(
                    offsetFraction = 0f,
                    alpha = entryAlpha,
                    scale = scale,
                )
            }
            return if (reversed) {
                CompactPushFrame(0f, 1f - progress)
            } else {
                CompactPushFrame(progress, 1f)
            }
        }

        /**
         * 退出页的帧；offset 先截断到 0..1。
         */
        fun exitSpecFor(
            offset: Float,
            style: CompactBackSwipeStyle,
            reversed: Boolean,
        ): CompactPushFrame {
            val progress = offset.coerceIn(0f, 1f)
            if (style == CompactBackSwipeStyle.Preview) {
                // alpha 在 35% 进度之后 0→1；scale 1.1→1.0（reversed 时保持 1）
                val exitAlpha = ((progress - 0.35f) / 0.65f).coerceIn(0f, 1f)
                val overshoot = if (reversed) 1f else 1.1f - 0.100000024f * easing.transform(progress)
                return CompactPushFrame(
                    offsetFraction = 0f,
                    alpha = exitAlpha,
                    scale = overshoot,
                )
            }
            return if (reversed) {
                CompactPushFrame(0f, progress)
            } else {
                // At progress 0 this yields (-0.25, 0.5) and at progress 1 it yields (0, 1), so
                // the page moves a quarter as far as the offset while brightening.
                CompactPushFrame((progress - 1f) / 4f, 0.5f + 0.5f * progress)
            }
        }
    }

    /**
     * 驱动返回/取消动画。
     *
     * dismiss=true 时无论动画是否正常结束都会调用 [onDismissed]；
     * 结束后清除当前页并把 offset 归零。
     */
    suspend fun animateSwipe(
        dismiss: Boolean,
        reversed: Boolean = false,
        animationsEnabled: Boolean = true,
        onDismissed: () -> Unit = {},
    ) {
        // With no page set, the call returns at once without marking running, changing isDismissed
        // or calling onDismissed.
        val startPage = _currentPage ?: return
        updateRunning(true)
        val target = if (dismiss) 1f else 0f
        try {
            // animateTo suspends until done; if it is cancelled or interrupted, the finally block
            // below still runs the cleanup.
            offsetAnimatable.animateTo(
                targetValue = target,
                animationSpec =
                    tween(
                        durationMillis = if (animationsEnabled) Companion.computeDuration(offsetAnimatable.value, target, reversed) else 0,
                        easing = MotionTokens.Easings.linearOutSlowInEasing,
                    ),
            )
        } finally {
            if (dismiss) {
                // 从 Track 页返回时置位预览请求
                if (startPage == CompactPage.TrackPage) {
                    // The flag is set before onDismissed, so a callback that calls
                    // consumePreviewRequest already sees true.
                    previewRequested = true
                }
                onDismissed()
            }
            // Records the requested outcome even when the animation was cut short, so isDismissed
            // reflects intent, not completion.
            _dismissed = dismiss
            setCurrentPage(null)
            updateRunning(false)
            offsetAnimatable.snapTo(0f)
        }
    }
}
