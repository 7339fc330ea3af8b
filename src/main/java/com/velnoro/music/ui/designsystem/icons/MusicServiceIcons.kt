/*
 * Builds four fixed vector icons as properties of a singleton object, each with
 * ImageVector.Builder at a 24dp default size over a 24 by 24 viewport, so at default size one path
 * unit is one dp. Kotlin runs the object's initializers on first access, so touching any one icon
 * builds all four once, and later reads return the same instances. Each builder adds its paths and
 * groups in call order, and later nodes paint over earlier ones; apply returns the builder so that
 * build() can turn it into an ImageVector. The two default icons draw one shape in one fill color
 * and leave the note as a hole. The two branded icons stack a gradient background with a
 * separately filled note.
 */
package com.velnoro.music.ui.designsystem.icons

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.group
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Music service icons.
 *
 * Each service has two versions:
 * - Default: Clean, single-color icon
 * - Branded: Full-color logo
 */
object MusicServiceIcons {

    /**
     * Apple Music - Default version (single path)
     */
    val defaultAppleMusicIcon: ImageVector = ImageVector.Builder(
            name = "defaultAppleMusic",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            // One path holds two subpaths: the rounded square and the note. Under NonZero, a point
            // inside both gets winding contributions of opposite sign, because the two outlines
            // run in opposite directions. They sum to zero, so the note is cut out of the square
            // and whatever lies behind the icon shows through. Reversing either outline would fill
            // the note solid and hide it.
            path(
                fill = SolidColor(Color(0xFFEEF2F6)),
                pathFillType = PathFillType.NonZero
            ) {
                // The outline starts on the top edge and runs clockwise on screen: right along the
                // top, down the right side, left along the bottom, then up the left side. It spans
                // 2.5 to 21.5 on both axes, a 19-unit square with a 2.5-unit margin in the 24-unit
                // viewport.
                moveTo(16.2379f, 2.50106f)
                curveTo(16.4277f, 2.5037f, 16.6202f, 2.50679f, 16.8127f, 2.50942f)
                curveTo(17.2296f, 2.52262f, 17.65f, 2.54631f, 18.0616f, 2.6202f)
                curveTo(18.4782f, 2.69409f, 18.866f, 2.81756f, 19.2457f, 3.01003f)
                curveTo(19.6177f, 3.19997f, 19.9608f, 3.44826f, 20.2563f, 3.74369f)
                curveTo(20.5518f, 4.03914f, 20.8f, 4.38238f, 20.99f, 4.75431f)
                curveTo(21.1826f, 5.13433f, 21.307f, 5.52563f, 21.3809f, 5.94259f)
                curveTo(21.4547f, 6.35414f, 21.4811f, 6.77362f, 21.4916f, 7.19045f)
                curveTo(21.4969f, 7.38042f, 21.5f, 7.57319f, 21.5f, 7.76316f)
                // The right side is straight. It goes from y 8.44 to 15.56, and the lineTo pulls x
                // in by 0.0084, from 21.5 to 21.4916.
                verticalLineTo(8.44457f)
                lineTo(21.4916f, 15.5565f)
                curveTo(21.4916f, 15.7833f, 21.4943f, 16.0101f, 21.4916f, 16.2369f)
                curveTo(21.4916f, 16.4268f, 21.4886f, 16.6197f, 21.4833f, 16.8096f)
                curveTo(21.4701f, 17.2266f, 21.4464f, 17.6468f, 21.3725f, 18.0585f)
                curveTo(21.2986f, 18.4779f, 21.1752f, 18.8659f, 20.9827f, 19.2457f)
                curveTo(20.7927f, 19.6204f, 20.5445f, 19.9608f, 20.249f, 20.2563f)
                curveTo(19.9535f, 20.5518f, 19.6103f, 20.8f, 19.2384f, 20.99f)
                curveTo(18.861f, 21.1827f, 18.4702f, 21.307f, 18.0532f, 21.3809f)
                curveTo(17.6417f, 21.4547f, 17.2222f, 21.4811f, 16.8054f, 21.4917f)
                curveTo(16.6155f, 21.4969f, 16.4226f, 21.499f, 16.2327f, 21.499f)
                // The straight bottom edge runs left from x 16.23 to 7.76, which mirrors the top
                // edge that closes back at 16.2379.
                horizontalLineTo(7.75897f)
                curveTo(7.56903f, 21.499f, 7.37618f, 21.4969f, 7.18625f, 21.4917f)
                curveTo(6.76943f, 21.4785f, 6.34994f, 21.4547f, 5.93839f, 21.3809f)
                curveTo(5.52146f, 21.307f, 5.13323f, 21.1827f, 4.75325f, 20.99f)
                curveTo(4.38127f, 20.8f, 4.03811f, 20.5518f, 3.74263f, 20.2563f)
                curveTo(3.44715f, 19.9608f, 3.19893f, 19.6178f, 3.00897f, 19.2457f)
                curveTo(2.81642f, 18.8659f, 2.69303f, 18.4753f, 2.61914f, 18.0585f)
                curveTo(2.54526f, 17.6468f, 2.51892f, 17.2266f, 2.50836f, 16.8096f)
                curveTo(2.50309f, 16.6197f, 2.5f, 16.4268f, 2.5f, 16.2369f)
                // The straight left side runs back up from y 16.24 to 7.76, then the last corner
                // curves lead into the top edge.
                verticalLineTo(7.76316f)
                curveTo(2.50264f, 7.5733f, 2.50572f, 7.38344f, 2.50836f, 7.19358f)
                curveTo(2.52155f, 6.77662f, 2.54526f, 6.35637f, 2.61914f, 5.94468f)
                curveTo(2.69303f, 5.52527f, 2.81643f, 5.13731f, 3.00897f, 4.75744f)
                curveTo(3.19896f, 4.3827f, 3.45022f, 4.0424f, 3.74576f, 3.74683f)
                curveTo(4.0413f, 3.45128f, 4.38169f, 3.20316f, 4.75638f, 3.01316f)
                curveTo(5.1337f, 2.81791f, 5.52463f, 2.69673f, 5.94153f, 2.6202f)
                curveTo(6.35305f, 2.54637f, 6.77259f, 2.51998f, 7.18938f, 2.50942f)
                curveTo(7.37932f, 2.50415f, 7.57217f, 2.50106f, 7.7621f, 2.50106f)
                // This brings the pen back to exactly the moveTo point (16.2379, 2.50106), so
                // close() adds no visible segment.
                horizontalLineTo(16.2379f)
                close()

                // Music note part (inside the squaircle)
                moveTo(15.4279f, 5.49111f)
                // The note outline starts at the top right of the beam and heads left,
                // counterclockwise on screen, which is the opposite of the square. That reversal
                // is what makes NonZero treat the note as a hole.
                lineTo(9.7802f, 6.63131f)
                horizontalLineTo(9.77811f)
                curveTo(9.63035f, 6.66298f, 9.51403f, 6.71525f, 9.42695f, 6.78913f)
                curveTo(9.31876f, 6.87885f, 9.26049f, 7.00818f, 9.23674f, 7.15596f)
                curveTo(9.23147f, 7.18764f, 9.2242f, 7.2512f, 9.2242f, 7.34617f)
                // This is the outer edge of the left stem, going down at x 9.22 to y 14.41, where
                // the left note head begins.
                verticalLineTo(14.4132f)
                curveTo(9.22418f, 14.5791f, 9.21032f, 14.737f, 9.09983f, 14.8741f)
                curveTo(8.98903f, 15.0112f, 8.84899f, 15.0509f, 8.68806f, 15.0852f)
                curveTo(8.56421f, 15.1089f, 8.44298f, 15.1356f, 8.31914f, 15.1594f)
                curveTo(7.85218f, 15.2543f, 7.54842f, 15.3183f, 7.27404f, 15.4238f)
                curveTo(7.01031f, 15.5266f, 6.81466f, 15.6554f, 6.65638f, 15.8188f)
                // The left note head loops out to about x 6.26 and returns to the stem's inner
                // edge at x 9.96. That makes the stem about 0.73 units wide (9.96 minus 9.22).
                curveTo(6.345f, 16.1434f, 6.21856f, 16.5876f, 6.26342f, 17.0019f)
                curveTo(6.30046f, 17.3552f, 6.45851f, 17.6925f, 6.73267f, 17.9404f)
                curveTo(6.91727f, 18.1092f, 7.1467f, 18.2387f, 7.41826f, 18.2915f)
                curveTo(7.70058f, 18.347f, 7.99929f, 18.329f, 8.43724f, 18.2393f)
                curveTo(8.66942f, 18.1918f, 8.88826f, 18.1171f, 9.0967f, 17.9958f)
                curveTo(9.30253f, 17.8744f, 9.47994f, 17.714f, 9.61716f, 17.5161f)
                curveTo(9.75437f, 17.3182f, 9.84398f, 17.0988f, 9.89411f, 16.8639f)
                curveTo(9.94421f, 16.6239f, 9.95682f, 16.4048f, 9.95682f, 16.1648f)
                // The inner edge of the left stem goes back up to y 10.04, the underside of the
                // beam.
                verticalLineTo(10.0373f)
                curveTo(9.95686f, 9.71029f, 10.0499f, 9.62356f, 10.3163f, 9.55761f)
                // The control points sit close to the straight line between the ends, so this
                // curve acts as the beam's lower edge, running from (10.32, 9.56) to (15.23,
                // 8.57).
                curveTo(10.336f, 9.55365f, 15.0065f, 8.61091f, 15.2294f, 8.56789f)
                curveTo(15.5354f, 8.50985f, 15.6787f, 8.59672f, 15.6788f, 8.91591f)
                // The inner edge of the right stem goes down at x 15.68 to the right note head.
                verticalLineTo(13.1016f)
                curveTo(15.6788f, 13.2677f, 15.6755f, 13.4337f, 15.5649f, 13.5708f)
                curveTo(15.454f, 13.708f, 15.314f, 13.7476f, 15.1531f, 13.7819f)
                curveTo(15.0292f, 13.8056f, 14.908f, 13.8324f, 14.7842f, 13.8561f)
                curveTo(14.3173f, 13.9511f, 14.0134f, 14.014f, 13.7391f, 14.1195f)
                curveTo(13.4752f, 14.2224f, 13.2797f, 14.352f, 13.1214f, 14.5156f)
                // The right note head repeats the left head's curve shape with a different offset,
                // for example (12.718, 15.698) here against (6.263, 17.002) on the left.
                curveTo(12.8101f, 14.8401f, 12.6732f, 15.2833f, 12.718f, 15.6976f)
                curveTo(12.7549f, 16.0512f, 12.9233f, 16.3891f, 13.1977f, 16.6371f)
                curveTo(13.3824f, 16.806f, 13.6125f, 16.9298f, 13.8843f, 16.9852f)
                curveTo(14.1665f, 17.0405f, 14.4645f, 17.0226f, 14.9023f, 16.9329f)
                curveTo(15.1344f, 16.8854f, 15.3533f, 16.8164f, 15.5617f, 16.6925f)
                curveTo(15.7675f, 16.5712f, 15.945f, 16.4106f, 16.0822f, 16.2128f)
                curveTo(16.2194f, 16.0149f, 16.309f, 15.7955f, 16.3591f, 15.5607f)
                curveTo(16.4093f, 15.3206f, 16.4114f, 15.1016f, 16.4114f, 14.8615f)
                // The outer edge of the right stem goes up at x 16.41 to y 5.90. That makes it
                // 0.73 units wide (16.41 minus 15.68), the same as the left stem.
                verticalLineTo(5.90288f)
                curveTo(16.4087f, 5.57834f, 16.2377f, 5.37699f, 15.9317f, 5.40332f)
                // This ends on the subpath's start point (15.4279, 5.49111), so the note outline
                // is closed without a gap.
                curveTo(15.8869f, 5.40859f, 15.4793f, 5.48035f, 15.4279f, 5.49111f)
                close()
            }
        }.build()

    /**
     * Apple Music - Branded version
     * Gradient colors with multiple paths
     */
    val brandedAppleMusicIcon: ImageVector = ImageVector.Builder(
            name = "brandedAppleMusic",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            // Everything inside is drawn in a local 0 to 19 space and shifted by 2.5 on each axis,
            // so the background covers 2.5 to 21.5, the same extent as defaultAppleMusicIcon's
            // outline. For example, local (12.9279, 2.9899) lands at (15.4279, 5.4899), which
            // matches the default note's start point within 0.002.
            group(translationX = 2.5f, translationY = 2.5f) {
                // The gradient runs from (9.5, 18.93) to (9.5, 0.41). Since x 9.5 is half the
                // 19-unit width, the gradient is purely vertical, with the 0.0 stop at the bottom
                // and the 1.0 stop near the top. With a single subpath, EvenOdd and NonZero fill
                // the same area.
                path(
                    fill = Brush.linearGradient(
                        0.0f to Color(0xFFFA233B),
                        1.0f to Color(0xFFFB5C74),
                        start = Offset(9.5f, 18.9278f),
                        end = Offset(9.5f, 0.409534f)
                    ),
                    pathFillType = PathFillType.EvenOdd
                ) {
                    // Rounded square background
                    moveTo(19f, 5.94324f)
                    // All four x values are 19, so this cubic is a straight piece of the right
                    // edge written as a curve. The corner curves that follow climb to the top edge
                    // at about x 13.06.
                    curveTo(19f, 5.71627f, 19f, 5.48931f, 19f, 5.26235f)
                    curveTo(19f, 5.07234f, 18.9974f, 4.87968f, 18.9921f, 4.68967f)
                    curveTo(18.9815f, 4.27269f, 18.9551f, 3.85308f, 18.8813f, 3.44138f)
                    curveTo(18.8074f, 3.0244f, 18.6833f, 2.63381f, 18.4907f, 2.25378f)
                    curveTo(18.3007f, 1.88167f, 18.0526f, 1.53859f, 17.7571f, 1.24301f)
                    curveTo(17.4615f, 0.947434f, 17.1185f, 0.69936f, 16.7464f, 0.509345f)
                    curveTo(16.3664f, 0.316691f, 15.9785f, 0.192654f, 15.5615f, 0.118759f)
                    curveTo(15.1499f, 0.0448646f, 14.7303f, 0.0211127f, 14.3133f, 0.00791728f)
                    curveTo(14.1207f, 0.00527819f, 13.9281f, 0.00263909f, 13.7381f, 0f)
                    curveTo(13.5111f, 0f, 13.2842f, 0f, 13.0572f, 0f)
                    // The straight top edge runs left from x 13.06 to 5.94. This outline runs
                    // counterclockwise, unlike the default icon's, which makes no difference here
                    // because the note is a separate path.
                    horizontalLineTo(5.94278f)
                    curveTo(5.71583f, 0f, 5.48889f, 0f, 5.26194f, 0f)
                    curveTo(5.07194f, 0f, 4.87931f, 0.00263909f, 4.68931f, 0.00791728f)
                    curveTo(4.27236f, 0.0184736f, 3.85278f, 0.0448646f, 3.44111f, 0.118759f)
                    curveTo(3.02417f, 0.195293f, 2.63361f, 0.316691f, 2.25625f, 0.511984f)
                    curveTo(1.88153f, 0.701999f, 1.54111f, 0.950073f, 1.24556f, 1.24565f)
                    curveTo(0.95f, 1.54123f, 0.699306f, 1.88167f, 0.509306f, 2.25642f)
                    curveTo(0.316667f, 2.63645f, 0.192639f, 3.0244f, 0.11875f, 3.44402f)
                    curveTo(0.0448611f, 3.85571f, 0.0211111f, 4.27533f, 0.00791667f, 4.69231f)
                    curveTo(0.00527778f, 4.88232f, 0.00263889f, 5.07234f, 0f, 5.26235f)
                    curveTo(0f, 5.48931f, 0f, 5.71627f, 0f, 5.94324f)
                    // The straight left edge runs down from y 5.94 to 13.06, symmetric with the
                    // top edge's 5.94 to 13.06 span.
                    verticalLineTo(13.0556f)
                    curveTo(0f, 13.2826f, 0f, 13.5095f, 0f, 13.7365f)
                    curveTo(0f, 13.9265f, 0.00263889f, 14.1191f, 0.00791667f, 14.3092f)
                    curveTo(0.0184722f, 14.7261f, 0.0448611f, 15.1458f, 0.11875f, 15.5575f)
                    curveTo(0.192639f, 15.9744f, 0.316667f, 16.365f, 0.509306f, 16.745f)
                    curveTo(0.699306f, 17.1172f, 0.947361f, 17.4602f, 1.24292f, 17.7558f)
                    curveTo(1.53847f, 18.0514f, 1.88153f, 18.2995f, 2.25361f, 18.4895f)
                    curveTo(2.63361f, 18.6821f, 3.02153f, 18.8062f, 3.43847f, 18.8801f)
                    curveTo(3.85014f, 18.954f, 4.26972f, 18.9777f, 4.68667f, 18.9909f)
                    curveTo(4.87667f, 18.9962f, 5.06931f, 18.9988f, 5.25931f, 18.9988f)
                    curveTo(5.48625f, 19.0015f, 5.71319f, 18.9988f, 5.94014f, 18.9988f)
                    // The straight bottom edge runs right from x 5.94 to 13.05 at y 18.9988.
                    horizontalLineTo(13.0519f)
                    curveTo(13.2789f, 18.9988f, 13.5058f, 18.9988f, 13.7328f, 18.9988f)
                    curveTo(13.9228f, 18.9988f, 14.1154f, 18.9962f, 14.3054f, 18.9909f)
                    curveTo(14.7224f, 18.9804f, 15.1419f, 18.954f, 15.5536f, 18.8801f)
                    curveTo(15.9706f, 18.8062f, 16.3611f, 18.6821f, 16.7385f, 18.4895f)
                    curveTo(17.1106f, 18.2995f, 17.4536f, 18.0514f, 17.7492f, 17.7558f)
                    curveTo(18.0447f, 17.4602f, 18.2928f, 17.1198f, 18.4828f, 16.745f)
                    curveTo(18.6754f, 16.365f, 18.7994f, 15.9771f, 18.8733f, 15.5575f)
                    curveTo(18.9472f, 15.1458f, 18.971f, 14.7261f, 18.9842f, 14.3092f)
                    curveTo(18.9894f, 14.1191f, 18.9921f, 13.9265f, 18.9921f, 13.7365f)
                    curveTo(18.9947f, 13.5095f, 18.9921f, 13.2826f, 18.9921f, 13.0556f)
                    // The right edge finishes with a straight line from x 18.9921 back to 19 at
                    // the start point, so close() has nothing left to join.
                    lineTo(19f, 5.94324f)
                    close()
                }

                // The note is its own white path, added after the gradient background, so it
                // paints on top of it. Unlike defaultAppleMusicIcon, the note here is filled solid
                // rather than cut out, so nothing behind the icon shows through it.
                path(
                    fill = SolidColor(Color.White),
                    pathFillType = PathFillType.EvenOdd
                ) {
                    // Music note
                    moveTo(13.432f, 2.90281f)
                    // The note uses the default icon's coordinates minus 2.5 on each axis, and the
                    // group's translation adds the 2.5 back. For example, this end point (12.9279,
                    // 2.9899) becomes (15.4279, 5.4899).
                    curveTo(13.3871f, 2.90809f, 12.9781f, 2.97934f, 12.9279f, 2.9899f)
                    lineTo(7.28071f, 4.1299f)
                    horizontalLineTo(7.27807f)
                    curveTo(7.13029f, 4.16156f, 7.01418f, 4.21434f, 6.92709f, 4.28823f)
                    curveTo(6.8189f, 4.37795f, 6.76084f, 4.50726f, 6.73709f, 4.65503f)
                    curveTo(6.73182f, 4.6867f, 6.7239f, 4.75003f, 6.7239f, 4.84503f)
                    // All x values are 6.7239, so this is the left stem's outer edge written as a
                    // straight cubic. Its end y of 11.912 plus 2.5 gives 14.412, the same as the
                    // default's verticalLineTo(14.4132).
                    curveTo(6.7239f, 4.84503f, 6.7239f, 10.6136f, 6.7239f, 11.912f)
                    curveTo(6.7239f, 12.0782f, 6.71071f, 12.2366f, 6.59987f, 12.3738f)
                    curveTo(6.48904f, 12.511f, 6.34918f, 12.5506f, 6.18821f, 12.5849f)
                    curveTo(6.06418f, 12.6086f, 5.94279f, 12.635f, 5.81876f, 12.6588f)
                    curveTo(5.35168f, 12.7538f, 5.04821f, 12.8171f, 4.77376f, 12.9227f)
                    curveTo(4.50987f, 13.0256f, 4.31459f, 13.1549f, 4.15626f, 13.3185f)
                    curveTo(3.84487f, 13.6431f, 3.71821f, 14.0864f, 3.76307f, 14.5007f)
                    curveTo(3.80001f, 14.8543f, 3.95834f, 15.1921f, 4.23279f, 15.4402f)
                    curveTo(4.41751f, 15.6091f, 4.64709f, 15.7384f, 4.9189f, 15.7911f)
                    curveTo(5.20126f, 15.8466f, 5.49946f, 15.8281f, 5.93751f, 15.7384f)
                    curveTo(6.16973f, 15.6909f, 6.38876f, 15.617f, 6.59723f, 15.4956f)
                    curveTo(6.80307f, 15.3742f, 6.97987f, 15.2132f, 7.11709f, 15.0153f)
                    curveTo(7.25432f, 14.8174f, 7.34404f, 14.5984f, 7.39418f, 14.3635f)
                    curveTo(7.44432f, 14.1234f, 7.45751f, 13.9043f, 7.45751f, 13.6642f)
                    // The stem's inner edge rises to 7.5367, which the translation turns into
                    // 10.0367, within 0.001 of the default's 10.0373.
                    verticalLineTo(7.5367f)
                    curveTo(7.45751f, 7.20948f, 7.54987f, 7.1224f, 7.8164f, 7.05642f)
                    // Both the first control point and the start are (7.8164, 7.05642), and the
                    // curve stays near a straight line. It forms the beam's underside up to
                    // (12.73, 6.07).
                    curveTo(7.8164f, 7.05642f, 12.511f, 6.10906f, 12.73f, 6.06684f)
                    curveTo(13.0361f, 6.00878f, 13.1786f, 6.09587f, 13.1786f, 6.41517f)
                    verticalLineTo(10.6005f)
                    curveTo(13.1786f, 10.7667f, 13.176f, 10.933f, 13.0651f, 11.0702f)
                    curveTo(12.9543f, 11.2074f, 12.8145f, 11.247f, 12.6535f, 11.2813f)
                    curveTo(12.5295f, 11.305f, 12.4081f, 11.3314f, 12.284f, 11.3552f)
                    curveTo(11.817f, 11.4502f, 11.5135f, 11.5135f, 11.239f, 11.6191f)
                    curveTo(10.9751f, 11.722f, 10.7799f, 11.8513f, 10.6215f, 12.0149f)
                    curveTo(10.3101f, 12.3395f, 10.1729f, 12.7828f, 10.2178f, 13.1971f)
                    curveTo(10.2547f, 13.5507f, 10.4236f, 13.8885f, 10.6981f, 14.1366f)
                    curveTo(10.8828f, 14.3055f, 11.1124f, 14.4295f, 11.3842f, 14.4849f)
                    curveTo(11.6665f, 14.5403f, 11.9647f, 14.5218f, 12.4028f, 14.4321f)
                    curveTo(12.635f, 14.3846f, 12.854f, 14.316f, 13.0625f, 14.192f)
                    curveTo(13.2683f, 14.0706f, 13.4451f, 13.9096f, 13.5824f, 13.7117f)
                    curveTo(13.7196f, 13.5138f, 13.8093f, 13.2948f, 13.8595f, 13.0599f)
                    curveTo(13.9096f, 12.8198f, 13.9122f, 12.6007f, 13.9122f, 12.3606f)
                    // The right stem's outer edge goes up to local y 3.40, which is 5.90 in the
                    // viewport, matching the default icon.
                    verticalLineTo(3.40156f)
                    curveTo(13.9096f, 3.07698f, 13.7381f, 2.87642f, 13.432f, 2.90281f)
                    close()
                }
            }
        }.build()

    /**
     * iTunes - Default version (single color)
     */
    val defaultITunesIcon: ImageVector = ImageVector.Builder(
            name = "defaultITunes",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            // One path in the same fill color literal as defaultAppleMusicIcon holds a circle and
            // a note. As there, the note is traced in the opposite direction to the outer shape,
            // so NonZero leaves it as a hole.
            path(
                fill = SolidColor(Color(0xFFEEF2F6)),
                pathFillType = PathFillType.NonZero
            ) {
                // Circle
                moveTo(3.88195f, 6.1595f)
                // Four cubics form a circle. The start (3.88, 6.16) and the third point (20.12,
                // 17.84) differ by (16.24, 11.68), about 20.0 units apart, which gives a circle of
                // radius 10 centered near (12, 12) with about 2 units of margin. The trace runs
                // clockwise on screen.
                curveTo(7.10602f, 1.67716f, 13.3546f, 0.657956f, 17.838f, 3.88313f)
                curveTo(22.3214f, 7.10841f, 23.3423f, 13.3574f, 20.1183f, 17.8402f)
                curveTo(16.894f, 22.3226f, 10.6459f, 23.3417f, 6.16223f, 20.1165f)
                curveTo(1.67885f, 16.8911f, 0.657675f, 10.6422f, 3.88195f, 6.1595f)
                close()

                // Music note
                moveTo(16.5236f, 4.95344f)
                // The note starts at the top right and runs left along the beam top,
                // counterclockwise, which is opposite to the circle, so the winding cancels inside
                // the note.
                curveTo(16.4603f, 4.95352f, 16.2418f, 4.98378f, 16.0382f, 5.02082f)
                curveTo(15.1357f, 5.18516f, 9.81849f, 6.24407f, 9.72766f, 6.27766f)
                curveTo(9.58718f, 6.32963f, 9.44798f, 6.45333f, 9.38195f, 6.5843f)
                lineTo(9.32629f, 6.69563f)
                // A single cubic draws the left stem's outer edge from about y 6.70 down to (9.26,
                // 14.64), with its control points close to that edge.
                curveTo(9.32609f, 6.7556f, 9.29942f, 14.5416f, 9.25891f, 14.6448f)
                curveTo(9.19698f, 14.7795f, 9.05953f, 14.9079f, 8.93274f, 14.9486f)
                curveTo(8.87246f, 14.9679f, 8.63476f, 15.021f, 8.40442f, 15.0667f)
                curveTo(7.33775f, 15.279f, 6.94172f, 15.432f, 6.60656f, 15.7611f)
                curveTo(6.41628f, 15.9478f, 6.27497f, 16.2025f, 6.21399f, 16.47f)
                curveTo(6.1557f, 16.7259f, 6.1749f, 17.1093f, 6.25793f, 17.3421f)
                curveTo(6.34493f, 17.5856f, 6.48501f, 17.7938f, 6.66809f, 17.9573f)
                curveTo(6.8345f, 18.0856f, 7.03122f, 18.1809f, 7.25207f, 18.2376f)
                curveTo(7.74045f, 18.3627f, 8.65477f, 18.2228f, 9.12219f, 17.9525f)
                curveTo(9.31767f, 17.8393f, 9.56956f, 17.6026f, 9.70031f, 17.4075f)
                curveTo(9.75217f, 17.3302f, 9.82962f, 17.1747f, 9.87317f, 17.0618f)
                // One cubic brings the left stem's inner edge up from (9.87, 17.06) to (10.05,
                // 9.54), at the beam's underside.
                curveTo(10.0253f, 16.665f, 10.0305f, 9.63016f, 10.0499f, 9.53547f)
                curveTo(10.0829f, 9.38504f, 10.1856f, 9.27512f, 10.3273f, 9.23762f)
                // The beam's underside runs from (10.33, 9.24) to (15.72, 8.17). The next two
                // short curves turn the corner into the right stem.
                curveTo(10.4551f, 9.20408f, 15.5757f, 8.19142f, 15.7198f, 8.17122f)
                curveTo(15.8465f, 8.15369f, 15.966f, 8.19434f, 16.0314f, 8.27473f)
                curveTo(16.0702f, 8.29555f, 16.1032f, 8.32418f, 16.1261f, 8.35872f)
                curveTo(16.1674f, 8.42077f, 16.1697f, 8.54746f, 16.1759f, 10.7728f)
                // The right stem's inner edge ends at (16.05, 13.44), where the right note head
                // loop begins.
                curveTo(16.183f, 13.3388f, 16.1865f, 13.2788f, 16.047f, 13.4407f)
                curveTo(15.9455f, 13.5584f, 15.8182f, 13.6042f, 15.298f, 13.7103f)
                curveTo(14.5066f, 13.8719f, 14.2359f, 13.9491f, 13.9327f, 14.097f)
                curveTo(13.5541f, 14.282f, 13.3433f, 14.4841f, 13.1808f, 14.8206f)
                curveTo(13.0659f, 15.0587f, 13.0233f, 15.2372f, 13.0236f, 15.4739f)
                curveTo(13.0242f, 15.8978f, 13.1704f, 16.229f, 13.5001f, 16.5531f)
                curveTo(13.5305f, 16.5828f, 13.5599f, 16.611f, 13.59f, 16.637f)
                curveTo(13.756f, 16.7655f, 13.9259f, 16.8429f, 14.1388f, 16.8919f)
                curveTo(14.46f, 16.9659f, 15.1142f, 16.9168f, 15.5616f, 16.7855f)
                curveTo(16.1945f, 16.5998f, 16.6413f, 16.1498f, 16.8243f, 15.514f)
                // After the head, two straight lines climb the right stem's outer edge from y
                // 15.33 to 10.31. The next cubic continues up to y 5.20.
                lineTo(16.879f, 15.3265f)
                lineTo(16.8859f, 10.3109f)
                curveTo(16.8911f, 6.56072f, 16.8861f, 5.27607f, 16.8654f, 5.20247f)
                curveTo(16.8434f, 5.12837f, 16.8083f, 5.06608f, 16.7628f, 5.01692f)
                // This ends exactly on the start point (16.5236, 4.95344), closing the note
                // outline.
                curveTo(16.6958f, 4.97562f, 16.6149f, 4.9533f, 16.5236f, 4.95344f)
                close()
            }
        }.build()

    /**
     * iTunes - Branded version (full colors)
     */
    val brandedITunesIcon: ImageVector = ImageVector.Builder(
            name = "brandedITunes",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            // Base circle with gradient
            path(
                fill = Brush.linearGradient(
                    0.0f to Color.White,
                    0.5368f to Color(0xFFEEEEEE),
                    1.0f to Color(0xFFE5E5E5),
                    start = Offset(5.7033f, 4.22697f),
                    end = Offset(18.2299f, 19.8245f)
                ),
                pathFillType = PathFillType.NonZero,
                stroke = Brush.linearGradient(
                    0.0f to Color(0xFFFF5E4E),
                    0.1505f to Color(0xFFFF5C6D),
                    0.1694f to Color(0xFFFF5E73),
                    0.2476f to Color(0xFFFF6385),
                    0.3026f to Color(0xFFFF658C),
                    0.3685f to Color(0xFFE4729F),
                    0.4329f to Color(0xFFD17CAD),
                    0.4772f to Color(0xFFCA7FB2),
                    0.5528f to Color(0xFF9D6CFF),
                    0.5934f to Color(0xFF9870FF).copy(alpha = 0.9882f),
                    0.6432f to Color(0xFF897AFE).copy(alpha = 0.9725f),
                    0.6979f to Color(0xFF708CFE).copy(alpha = 0.9529f),
                    0.7556f to Color(0xFF4DA4FD).copy(alpha = 0.9333f),
                    0.8022f to Color(0xFF2CBCFC).copy(alpha = 0.9176f),
                    1.0f to Color(0xFF00C7FF),
                    start = Offset(5.48054f, 3.95201f),
                    end = Offset(18.4503f, 20.1013f)
                ),
                strokeLineWidth = 0.709642f,
                strokeLineMiter = 10f
            ) {
                // One path gives the circle both a fill and a stroke. The fill is a light
                // three-stop gradient running diagonally from near the top left to the bottom
                // right. The stroke is centered on the outline and 0.709642 wide, so about 0.355
                // falls outside: a radius of 10 around (12, 12) grows to about 10.35, reaching
                // from about 1.65 to 22.35, inside the 24-unit viewport. The stroke's 15 stops
                // rise from 0 to 1, and several of them have alpha below 1, so parts of the ring
                // are slightly see-through. The circle uses the default icon's four points in the
                // same order, starting from its last point, (6.16, 20.12).
                moveTo(6.16177f, 20.1165f)
                curveTo(1.6784f, 16.8911f, 0.657743f, 10.6425f, 3.88202f, 6.15985f)
                curveTo(7.10611f, 1.67727f, 13.3546f, 0.658053f, 17.8381f, 3.88349f)
                curveTo(22.3215f, 7.10879f, 23.3422f, 13.3574f, 20.1181f, 17.8402f)
                curveTo(16.8938f, 22.3227f, 10.6454f, 23.342f, 6.16177f, 20.1165f)
                close()
            }

            // Music note
            path(
                fill = Brush.linearGradient(
                    0.0f to Color(0xFFFF5E4E),
                    0.249f to Color(0xFFFF5C6D),
                    0.3765f to Color(0xFFFF658C),
                    0.497f to Color(0xFFCA7FB2),
                    0.6267f to Color(0xFF9D6CFF),
                    0.7628f to Color(0xFF2CBCFC).copy(alpha = 0.9176f),
                    1.0f to Color(0xFF00C7FF),
                    start = Offset(6.00524f, 4.08521f),
                    end = Offset(18.0875f, 19.7672f)
                ),
                pathFillType = PathFillType.NonZero
            ) {
                // The note is a separate path added after the circle, so it paints over the
                // circle's fill and stroke and is not a hole. Its seven stops reuse colors and
                // alphas from the stroke at different offsets. The outline matches
                // defaultITunesIcon's note, traced from a different start point, (15.56, 16.79),
                // which the default reaches near its end. A closed fill is the same whatever its
                // start point.
                moveTo(15.5615f, 16.7858f)
                curveTo(16.1947f, 16.6001f, 16.6417f, 16.1497f, 16.8247f, 15.5136f)
                lineTo(16.8787f, 15.3266f)
                lineTo(16.8858f, 10.3111f)
                // The right stem's outer edge goes up to y 5.20, the same height the default note
                // reaches before turning left along the top.
                curveTo(16.891f, 6.55506f, 16.8859f, 5.27221f, 16.8651f, 5.2022f)
                curveTo(16.8431f, 5.12797f, 16.8083f, 5.06571f, 16.7628f, 5.01651f)
                curveTo(16.6957f, 4.97521f, 16.6151f, 4.95344f, 16.5238f, 4.95358f)
                // The beam top runs left from (16.04, 5.02) toward the left stem at about x 9.38.
                curveTo(16.4609f, 4.95358f, 16.2423f, 4.98391f, 16.0384f, 5.021f)
                curveTo(15.1363f, 5.18526f, 9.81872f, 6.24433f, 9.72789f, 6.27792f)
                curveTo(9.58738f, 6.32986f, 9.4482f, 6.45329f, 9.38215f, 6.58429f)
                lineTo(9.32618f, 6.69528f)
                // The first control point equals the current point (9.32618, 6.69528), and the
                // curve drops to (9.26, 14.65). This is the left stem's outer edge as one cubic.
                curveTo(9.32618f, 6.69528f, 9.29974f, 14.5567f, 9.25901f, 14.6452f)
                curveTo(9.19708f, 14.7799f, 9.05955f, 14.9075f, 8.93276f, 14.9481f)
                curveTo(8.87268f, 14.9675f, 8.63523f, 15.0207f, 8.40474f, 15.0665f)
                curveTo(7.33782f, 15.2789f, 6.9416f, 15.4318f, 6.60641f, 15.7609f)
                curveTo(6.41604f, 15.9477f, 6.27506f, 16.2028f, 6.21412f, 16.4705f)
                curveTo(6.15584f, 16.7263f, 6.17533f, 17.1091f, 6.25836f, 17.3419f)
                curveTo(6.34536f, 17.5854f, 6.48539f, 17.7933f, 6.66848f, 17.9569f)
                curveTo(6.83492f, 18.0852f, 7.03139f, 18.1806f, 7.25228f, 18.2373f)
                curveTo(7.74066f, 18.3624f, 8.65501f, 18.2233f, 9.12242f, 17.9529f)
                curveTo(9.3179f, 17.8398f, 9.56935f, 17.6027f, 9.70012f, 17.4076f)
                curveTo(9.75197f, 17.3303f, 9.82975f, 17.175f, 9.87332f, 17.0621f)
                curveTo(10.0256f, 16.6666f, 10.0303f, 9.62402f, 10.0498f, 9.53531f)
                curveTo(10.0828f, 9.38478f, 10.1857f, 9.27459f, 10.3275f, 9.23717f)
                // This is the beam's underside, from (10.46, 9.20) to (15.72, 8.17), leading into
                // the right stem's inner edge.
                curveTo(10.4553f, 9.20363f, 15.5755f, 8.1913f, 15.7197f, 8.1711f)
                curveTo(15.8465f, 8.1535f, 15.9662f, 8.19433f, 16.0315f, 8.27485f)
                curveTo(16.0703f, 8.29567f, 16.1031f, 8.32372f, 16.126f, 8.35826f)
                curveTo(16.1676f, 8.42018f, 16.1701f, 8.54262f, 16.1763f, 10.7724f)
                curveTo(16.1834f, 13.3388f, 16.1866f, 13.2786f, 16.0471f, 13.4406f)
                // The right note head begins here. It loops left to about x 13.02 before coming
                // back toward the start point.
                curveTo(15.9455f, 13.5583f, 15.8189f, 13.604f, 15.2985f, 13.7101f)
                curveTo(14.5067f, 13.8718f, 14.2357f, 13.9486f, 13.9324f, 14.0965f)
                curveTo(13.5538f, 14.2815f, 13.3435f, 14.4842f, 13.181f, 14.8207f)
                curveTo(13.0661f, 15.0588f, 13.0232f, 15.2373f, 13.0235f, 15.4742f)
                curveTo(13.0242f, 15.8981f, 13.1704f, 16.2291f, 13.5002f, 16.5532f)
                curveTo(13.5306f, 16.583f, 13.5604f, 16.6108f, 13.5905f, 16.6369f)
                curveTo(13.7566f, 16.7654f, 13.926f, 16.8428f, 14.139f, 16.8919f)
                // This ends exactly on the moveTo point (15.5615, 16.7858), so close() adds no
                // segment.
                curveTo(14.4602f, 16.9658f, 15.114f, 16.9171f, 15.5615f, 16.7858f)
                close()
            }
        }.build()
}
