/*
 * Lays out a row of onboarding step bullets centred on zero and moves, fades and scales them as
 * the appearances or labels change. OnboardingBullets works out each bullet's width and centre
 * offset, keyed by label. It keeps one remembered animation state per label, so bullets that are
 * added, moved or removed animate from where they were. A LaunchedEffect drives those states
 * whenever the target offsets or isDark change. Each frame, the bullets are drawn from those
 * states and drawSyncRing draws a burst around bullets that are still scaling in.
 */
package com.velnoro.app.ui.shell.onboarding

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.AppSpacing
import com.velnoro.p3.ui.designsystem.tokens.CompositionFlags
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.sin

/**
 * Labels give each bullet a stable identity across recompositions; without them, a bullet's
 * identity is its index.
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "UNUSED_EXPRESSION", "UNUSED_PARAMETER", "UnusedReceiverParameter", "UnusedVariable")
@Composable
public fun OnboardingBullets(
  appearances: List<OnboardingBulletAppearance>,
  modifier: Modifier = Modifier,
  labels: List<String> = emptyList(),
  isDark: Boolean = CompositionFlags.prefersReducedMotion.current
) {
  // Labels must either be absent or match appearances one to one, because they are later zipped
  // and indexed against appearances.
  require(
      labels.isEmpty() ||
        labels.size == appearances.size
  )

  // With no labels, ids are positional, so with no labels a change in bullet count adds or removes
  // ids only at the end of the row.
  val uniqueLabels: List<String> = labels.ifEmpty {
      appearances.indices.map { index -> "step:$index" }
    }

  // Duplicate ids would collapse in the offset map and the key blocks, so they are rejected.
  require(
      uniqueLabels.distinct().size ==
        uniqueLabels.size
  )

  val token: AppSpacing = TangleDesignSystem.spacing

  // Active bullets use the wide space24 token and all other appearances use space6, matching the
  // sizes OnboardingBullet draws.
  val widths: List<Dp> = appearances.map { appearance ->
      if (appearance == OnboardingBulletAppearance.Active) {
        token.space24
      } else {
        token.space6
      }
    }

  // Total row width is the sum of the widths plus one space8 gap between neighbours; the coerce
  // keeps an empty row at zero instead of a negative gap.
  val dotsWidth: Dp = widths.fold(0.dp) { running, width ->
      running + width
    } + token.space8 * (uniqueLabels.size - 1).coerceAtLeast(0)

  // Centres run left to right from -dotsWidth/2, so the row is symmetric about zero. For example,
  // widths 24dp and 6dp with an 8dp gap give dotsWidth 38dp and centres -7dp and 16dp.
  var running: Dp = -dotsWidth / 2f
  val centers: List<Dp> = widths.map { width ->
      val center: Dp = running + width / 2f
      running += width + token.space8
      center
    }

  // Offsets are stored as raw dp floats, so they can be compared as effect keys and fed to the
  // Float animations.
  val targetOffsets: Map<String, Float> = uniqueLabels.zip(centers).associate { pair ->
      val label: String = pair.first
      val center: Dp = pair.second
      label to center.value
    }

  // These states are created once, at each bullet's starting centre and already visible; later
  // bullets are appended by the effect below.
  val sourceAnimations: SnapshotStateList<SourceAnimationState> =
      remember {
      mutableStateListOf<SourceAnimationState>().apply {
          uniqueLabels.forEachIndexed { index, label ->
            add(
                SourceAnimationState(
                  id = label,
                  initialOffset = centers[index].value,
                  initiallyVisible = true
                )
              )
          }
        }
    }

  // Ids from the previous effect run, used to tell which bullets are new this time.
  var seenIds: Set<String> by remember {
      mutableStateOf(uniqueLabels.toSet())
    }

  // Plain map, refreshed on every composition, that lets bullets which are fading out keep their
  // last appearance.
  val appearanceState: MutableMap<String, OnboardingBulletAppearance> =
      remember {
      mutableMapOf<String, OnboardingBulletAppearance>()
    }

  uniqueLabels.forEachIndexed { index, label ->
      appearanceState[label] = appearances[index]
    }

  // The effect restarts, cancelling any running animations, whenever the layout or isDark changes.
  LaunchedEffect(targetOffsets, isDark) {
        val currentIds: Set<String> = uniqueLabels.toSet()

        // New ids are computed before seenIds is overwritten, because overwriting it first would
        // make the difference empty.
        val addedIds: Set<String> = currentIds.minus(seenIds)

        seenIds = currentIds

        // A new id starts at its target offset but invisible, so it grows in place instead of
        // sliding in.
        uniqueLabels.forEach { label ->
        if (sourceAnimations.none { bullet -> bullet.id == label }) {
          sourceAnimations.add(
                element =
                    SourceAnimationState(
                      id = label,
                      initialOffset = targetOffsets.getValue(key = label),
                      initiallyVisible = false
                    )
              )
        }
      }

        // When isDark is true, nothing animates: removed bullets are dropped at once and every
        // remaining value snaps to its end.
        if (isDark) {
        // Without animations, drop bullets that are gone and jump to the final state.
        sourceAnimations.removeAll { bullet -> bullet.id !in targetOffsets }
        appearanceState.keys.retainAll(targetOffsets.keys)

        sourceAnimations.forEach { bullet ->
          bullet.offsetAnimation.snapTo(targetValue = targetOffsets.getValue(key = bullet.id))

          bullet.alphaAnimation.snapTo(targetValue = 1f)

          bullet.scaleAnimation.snapTo(targetValue = 1f)
        }
      } else {
        // Iterating over a copy lets the child coroutines remove items from the live list safely
        // while the loop runs; coroutineScope waits for all of them.
        coroutineScope {
          sourceAnimations.toList().forEach { bullet ->
          launch {
            val target: Float? = targetOffsets[bullet.id]

            // The id is no longer in the layout.
            if (target == null) {
              // Bullet no longer present: fade it out, then forget it.
              bullet.scaleAnimation.snapTo(targetValue = 1f)

              bullet.alphaAnimation.animateTo(
                  targetValue = 0f,
                  animationSpec = tween<Float>(durationMillis = 200)
                )

              // Removal happens only after the fade finishes, so a removed bullet stays drawn
              // while it fades.
              sourceAnimations.remove(element = bullet)
              appearanceState.remove(key = bullet.id)
            } else {
              // Offset, alpha and scale run in parallel, and this bullet's work ends when the
              // slowest of the three finishes.
              coroutineScope {
                launch {
                  bullet.offsetAnimation.animateTo(
                      targetValue = target,
                      animationSpec = tween<Float>(
                        durationMillis = 300,
                        easing = MotionTokens.Easings.emphasizedEasing
                      )
                    )
                }

                launch {
                  bullet.alphaAnimation.animateTo(
                      targetValue = 1f,
                      animationSpec = spring<Float>(
                        dampingRatio = 0.65f,
                        stiffness = 500f
                      )
                    )
                }

                // New bullets restart their scale from 0. Bullets interrupted partway resume from
                // their current scale.
                launch {
                  if (bullet.id in addedIds) {
                    bullet.scaleAnimation.snapTo(targetValue = 0f)
                  }

                  // Duration is proportional to the distance left, so scale 0.4 gets 270ms and a
                  // bullet starting from 0 gets the full 450ms.
                  if (bullet.scaleAnimation.value < 1f) {
                    val remaining: Int =
                        (450 * (1f - bullet.scaleAnimation.value)).toInt()

                    bullet.scaleAnimation.animateTo(
                        targetValue = 1f,
                        animationSpec = tween<Float>(
                          durationMillis = remaining
                        )
                      )
                  }
                }
              }
            }
          }
        }
        }
      }
      }

  // The container width follows dotsWidth with the same easing and duration as the bullet offsets,
  // or jumps when isDark is true.
  val progressWidth: Dp by animateDpAsState(
      targetValue = dotsWidth,
      animationSpec = if (isDark) {
        snap<Dp>(delayMillis = 0)
      } else {
        tween<Dp>(
            durationMillis = 300,
            delayMillis = 0,
            easing = MotionTokens.Easings.emphasizedEasing
          )
      },
      label = "onboarding-progress-width"
    )

  val borderColor: Color =
      DesignColors.LightTheme.LightSecondary.tone4

  // The extra space32 leaves margin for the bursts drawn around the edge bullets.
  Box(
      modifier = modifier
          .width(progressWidth + token.space32)
          .height(token.space40),
      contentAlignment = Alignment.Center
    ) {
      // The Canvas is drawn behind the bullets and reads the animation values while drawing, so
      // the bursts redraw as those values change.
      Canvas(
          modifier = Modifier.matchParentSize()
        ) {
          drawSyncRing(
              isDark = isDark,
              list = sourceAnimations,
              targets = targetOffsets,
              color = borderColor,
              scope = this
            )
        }

      // key ties each bullet's composition to its id, so reordering or removing bullets does not
      // mix up their slots.
      sourceAnimations.forEach { bullet ->
      key(bullet.id) {
        val appearance: OnboardingBulletAppearance =
            appearanceState[bullet.id] ?: OnboardingBulletAppearance.Inactive

        OnboardingBullet(
            appearance = appearance,
            modifier = Modifier
                .graphicsLayer {
              // Offsets are relative to the Box centre, which lines up with the zero point of the
              // centre calculation.
              this.translationX = bullet.offsetAnimation.value.dp.toPx()

              // Both axes scale by the alpha animation value, so fading bullets also shrink; when
              // isDark is true they stay at full size.
              this.scaleX = if (isDark) {
                1f
              } else {
                bullet.alphaAnimation.value
              }

              this.scaleY = if (isDark) {
                1f
              } else {
                bullet.alphaAnimation.value
              }
            }
                .testTag(tag = "onboarding-progress-${bullet.id}")
          )
      }
    }
    }
}

/**
 * Draws one static pill whose width and colour come only from its appearance.
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "UNUSED_EXPRESSION", "UnusedVariable")
@Composable
public fun OnboardingBullet(
  appearance: OnboardingBulletAppearance,
  modifier: Modifier = Modifier
) {
  val token: AppSpacing = TangleDesignSystem.spacing

  val width: Dp =
      if (appearance == OnboardingBulletAppearance.Active) {
        token.space24
      } else {
        token.space6
      }

  // Each appearance maps to a fixed light-theme colour token, whatever isDark is.
  val container: Color = when (appearance) {
      OnboardingBulletAppearance.Active -> DesignColors.LightTheme.LightSecondary.tone4

      OnboardingBulletAppearance.Completed -> DesignColors.LightTheme.LightPrimary.tone1

      OnboardingBulletAppearance.Inactive -> DesignColors.LightTheme.LightPrimary.tone8
    }

  Box(
      modifier = modifier
          .size(
          width = width,
          height = token.space6
        )
          .background(
          color = container,
          shape = RoundedCornerShape(
              size = TangleDesignSystem.radii.full
            )
        )
    )
}

// Draws a short radial burst around bullets that are still appearing.
private fun drawSyncRing(
  isDark: Boolean,
  list: SnapshotStateList<SourceAnimationState>,
  targets: Map<String, Float>,
  color: Color,
  scope: DrawScope
) {
  // No bursts are drawn when isDark is true, matching the snapped state.
  if (isDark) {
    return
  }

  list.forEach { bullet ->
  val progress: Float = bullet.scaleAnimation.value

  // Bullets that are being removed, or that are fully scaled, get no burst.
  if (bullet.id !in targets || progress >= 1f) {
    return@forEach
  }

  // Burst centre is the canvas centre shifted horizontally by the bullet's current offset.
  val center: Offset =
      scope.center + Offset(
              x = with(scope) { bullet.offsetAnimation.value.dp.toPx() },
              y =
                  0f
            )

  // Particles drift outward from 7dp to 12dp as the scale goes from 0 to 1.
  val particleTravel: Float = with(scope) { (7f + 5f * progress).dp.toPx() }

  // Particle length follows a sine arch: zero at the start and end, and 6dp at progress 0.5.
  val particleLength: Float = with(scope) {
      (6f * sin(x = progress.toDouble() * PI).toFloat()).dp.toPx()
    }

  // Six fixed directions in degrees; with y pointing down in the canvas, -90 is straight up.
  val angles: List<Int> = listOf(-90, -45, 45, 90, 135, 225)

  angles.forEach { angle ->
  val radians: Double = angle * PI / 180.0

  val direction: Offset = Offset(
              x = kotlin.math.cos(radians).toFloat(),
              y = kotlin.math.sin(radians).toFloat()
            )

  val start: Offset = center + direction * particleTravel

  val end: Offset = center + direction * (particleTravel + particleLength)

  // Lines fade as the scale grows, so at progress 0.5 each one is drawn at half alpha, 9.5dp out
  // and 6dp long.
  scope.drawLine(
      color = color.copy(alpha = 1f - progress),
      start = start,
      end = end,
      strokeWidth = with(scope) { 1.5f.dp.toPx() },
      cap = StrokeCap.Round
    )
  }
  }
}
