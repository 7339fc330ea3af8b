package com.velnoro.p3.ui.shell.branding.sauceboss

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import org.jetbrains.compose.resources.painterResource
import lanvera.composeapp.generated.resources.Res
import lanvera.composeapp.generated.resources.sauce_boss_card_back
import lanvera.composeapp.generated.resources.sauce_boss_card_front

/**
 * Front face: the authored card artwork stretched over the plate, a spin-shine sweep, and a
 * code strip placed over the artwork's serial band. A blank or missing [code] shows the strip
 * under a scratch layer; otherwise the formatted code is printed on it.
 */
@Composable
fun SauceBossCardFront(
    code: String?,
    shineT: Float,
    reveal: Float,
    modifier: Modifier = Modifier,
) {
    // A null, empty or whitespace-only code counts as absent and locks the strip.
    val hasCode = !code.isNullOrBlank()
    // The `!!` cannot throw because hasCode already rules out null.
    val codeFaceText = if (hasCode) normalizeName(code!!) else ""
    val radius = TangleDesignSystem.radii.card
    val plateShape = RoundedCornerShape(radius)
    // BoxWithConstraints supplies maxWidth and maxHeight, so the strip tracks the plate at any
    // size.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .clip(plateShape),
    ) {
        // Backing card face — authored artwork stretched edge-to-edge.
        Image(
            painter = painterResource(Res.drawable.sauce_boss_card_front),
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier.fillMaxSize(),
        )
        // Slow specular spin-shine sweep over the whole plate.
        CardSpinShine(shineT = shineT, reveal = reveal * 0.425f, modifier = Modifier.fillMaxSize())
        // Code strip anchored to the live plate edges — see [CodeStrip].
        CodeStrip(
            text = codeFaceText,
            isLocked = !hasCode,
            shineT = shineT,
            reveal = reveal,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(
                    start = maxWidth * EXPORT_STRIP_LEFT_WITHIN_CARD,
                    top = maxHeight * EXPORT_STRIP_TOP_WITHIN_CARD,
                )
                .width(maxWidth * EXPORT_STRIP_WIDTH_WITHIN_CARD)
                .height(maxHeight * EXPORT_STRIP_HEIGHT_WITHIN_CARD),
        )
    }
}

/** Back face: the artwork's own back with a dimmer spin-shine sweep. */
@Composable
fun SauceBossCardBack(
    shineT: Float,
    reveal: Float,
    modifier: Modifier = Modifier,
) {
    val radius = TangleDesignSystem.radii.card
    val plateShape = RoundedCornerShape(radius)
    Box(modifier = modifier.fillMaxSize().clip(plateShape), contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(Res.drawable.sauce_boss_card_back),
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier.fillMaxSize(),
        )
        // The back face has no strip, so this sheen is its only animated layer.
        CardSpinShine(shineT = shineT, reveal = reveal * 0.375f, modifier = Modifier.fillMaxSize())
    }
}

// ── Code strip ──────────────────────────────────────────────────────────

/**
 * Code strip drawn over the artwork's serial band.
 * Locked: the strip is covered by [ScratchLayer].
 * Unlocked: the code text is shown centred on the strip.
 * A specular glint ([StripGloss]) is drawn on top in both states.
 */
@Composable
private fun CodeStrip(
    text: String,
    isLocked: Boolean,
    shineT: Float,
    reveal: Float,
    modifier: Modifier = Modifier,
) {
    val radius = TangleDesignSystem.radii
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(radius.small))
            .background(DesignColors.DarkTheme.DarkPrimary.tone1)
            .testTag("ui-shell:settings:subscription:sauce-boss-code")
            .semantics {
                // The code itself is exposed to accessibility only once it is unlocked. While
                // locked, the description does not leak it.
                contentDescription = if (isLocked) "Access code hidden under a scratch layer" else "Access code $text"
            },
        contentAlignment = Alignment.Center,
    ) {
        if (!isLocked) {
            TangleText(
                text = text,
                style = TangleDesignSystem.typography.timeStyle.copy(
                    textAlign = TextAlign.Center,
                    letterSpacing = 0.2.sp,
                ),
                color = DesignColors.ContrastTheme.ContrastPrimary.tone1,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = TangleDesignSystem.spacing.space8),
            )
        }
        // The scratch layer and the text never appear together, because each branch depends on the
        // opposite value of isLocked.
        if (isLocked) {
            ScratchLayer(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("ui-shell:settings:subscription:sauce-boss-scratch"),
            )
        }
        // Specular glint down the strip, drawn over the text or scratch layer.
        StripGloss(
            shineT = shineT,
            reveal = reveal,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * Scratch-off foil over the locked code — a graphite gradient hatched with fine diagonal
 * scratch lines and faint specks.
 */
@Composable
private fun ScratchLayer(
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        val baseBrush = Brush.linearGradient(
            colorStops = arrayOf(
                0.0f to Color(0xFFB8B3C2),
                0.45f to Color(0xFF8E8898),
                1.0f to Color(0xFF6F6A78),
            ),
        )
        // The fixed 4.dp corner sits inside the strip's own clip, so it only matters if it is
        // smaller than the strip's corner radius.
        val corner = 4.dp.toPx()
        drawRoundRect(brush = baseBrush, cornerRadius = CornerRadius(corner, corner))
        // Faint angled scratch marks + sparse pinpoint specks for the foil look.
        val lineStep = size.minDimension * 0.08f
        var y = -size.height
        // Lines start one height above the top and run to twice the height because each one
        // descends by 0.45 of the width; starting at -height keeps the upper-left triangle covered
        // when the strip is wider than it is tall.
        while (y < size.height * 2f) {
            drawLine(
                color = Color.White.copy(alpha = 0.18f),
                start = Offset(0f, y),
                end = Offset(size.width, y + size.width * 0.45f),
                strokeWidth = 1.2f,
            )
            y += lineStep
        }
        val specks = 18
        val rows = 8
        for (row in 0 until rows) {
            for (col in 0 until specks) {
                // Deterministic pseudo-random pattern so the specks don't move between frames.
                val hash = ((row * 31 + col * 17) and 0xFF)
                // Only about a third of the 8×18 grid cells get a speck, which keeps the pattern
                // sparse.
                if (hash % 3 == 0) {
                    // Each speck sits at the centre of its cell. With col 0 of 18, px is 0.5 / 18
                    // of the width.
                    val px = (col + 0.5f) / specks * size.width
                    val py = (row + 0.5f) / rows * size.height
                    drawCircle(
                        color = Color.White.copy(alpha = 0.12f + (hash % 5) * 0.03f),
                        radius = 1.6f + (hash % 4) * 0.4f,
                        center = Offset(px, py),
                    )
                }
            }
        }
    }
}

/** Glossy shading plus a diagonal specular streak across the code strip. */
@Composable
private fun StripGloss(
    shineT: Float,
    reveal: Float,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        // Top-lit gloss fading to a slight shadow at the bottom edge.
        val gloss = Brush.verticalGradient(
            colorStops = arrayOf(
                0.0f to Color.White.copy(alpha = 0.55f + 0.2f * reveal),
                0.32f to Color.White.copy(alpha = 0.16f),
                0.7f to Color.Transparent,
                1.0f to Color.Black.copy(alpha = 0.1f),
            ),
        )
        val corner = 4.dp.toPx()
        drawRoundRect(brush = gloss, cornerRadius = CornerRadius(corner, corner))
        // One 5-stop diagonal specular streak that sweeps with the shine clock.
        val centreX = size.width * shineT
        // The band widens as reveal grows. At reveal 0 it spans ±12% of the width and at reveal 1
        // it spans ±22%.
        val halfBand = size.width * (0.12f + 0.1f * reveal)
        val streak = Brush.linearGradient(
            colorStops = arrayOf(
                0.00f to Color.Transparent,
                0.32f to Color(0x66E8F4FF),
                0.50f to Color.White.copy(alpha = 0.85f * reveal),
                0.68f to Color(0x66E8F4FF),
                1.00f to Color.Transparent,
            ),
            start = Offset(centreX - halfBand, 0f),
            end = Offset(centreX + halfBand, size.height),
        )
        // Plus adds light onto the gloss and text underneath, so the streak only ever brightens.
        // Its fully transparent ends leave the rest of the strip unchanged.
        drawRect(brush = streak, blendMode = BlendMode.Plus)
    }
}

/** Narrow specular band sweeping across the whole card face with the shine clock. */
@Composable
private fun CardSpinShine(
    shineT: Float,
    reveal: Float,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        val centreX = size.width * shineT
        // Only the 0.44–0.56 span of the gradient is lit, so the visible band is about 12% of
        // ±22%, roughly a tenth of the card width.
        val halfBand = size.width * 0.22f
        val sheen = Brush.linearGradient(
            colorStops = arrayOf(
                0.00f to Color.Transparent,
                0.44f to Color.Transparent,
                0.50f to Color.White.copy(alpha = 0.42f * reveal),
                0.56f to Color.Transparent,
                1.00f to Color.Transparent,
            ),
            start = Offset(centreX - halfBand, 0f),
            end = Offset(centreX + halfBand, size.height),
        )
        // Screen only lightens, so the sheen cannot darken the artwork. With reveal at 0 the peak
        // alpha is 0 and nothing shows.
        drawRect(brush = sheen, blendMode = BlendMode.Screen)
    }
}

/** Code strip placement as fractions of the card plate's width and height. */
private const val EXPORT_STRIP_LEFT_WITHIN_CARD = 0.163f
/**
 * Together with the left and width values these fractions place the strip within the plate. Left
 * plus width is 0.835 and top plus height is 0.874, so the strip always stays inside the card.
 */
private const val EXPORT_STRIP_TOP_WITHIN_CARD = 0.801f
private const val EXPORT_STRIP_WIDTH_WITHIN_CARD = 0.672f
private const val EXPORT_STRIP_HEIGHT_WITHIN_CARD = 0.073f
