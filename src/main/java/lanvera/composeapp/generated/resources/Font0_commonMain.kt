/*
 * Declares the app's six bundled font files as lazily created FontResource properties on Res.font
 * and registers them by name for the font map. Each resource has one ResourceItem with no
 * qualifiers, so the same file applies in every configuration, and its path is MD plus the file
 * name. The collector reads each property, and that read is what first constructs it.
 */
@file:OptIn(InternalResourceApi::class)

package lanvera.composeapp.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Prefix shared by every path below, so "font/inter_bold.ttf" resolves to
 * "composeResources/lanvera.composeapp.generated.resources/font/inter_bold.ttf".
 */
private const val MD: String = "composeResources/lanvera.composeapp.generated.resources/"

@delegate:ResourceContentHash(565332408)
internal val Res.font.inter_bold: FontResource by lazy {
      // The id carries a "font:" prefix while the collector keys use the bare name. The trailing
      // -1, -1 give no byte range, unlike the plural and string entries, so the whole .ttf file is
      // the resource.
      FontResource("font:inter_bold", setOf(
          ResourceItem(setOf(), "${MD}font/inter_bold.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1271192707)
internal val Res.font.inter_medium: FontResource by lazy {
      FontResource("font:inter_medium", setOf(
          ResourceItem(setOf(), "${MD}font/inter_medium.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(752216562)
internal val Res.font.inter_regular: FontResource by lazy {
      FontResource("font:inter_regular", setOf(
          ResourceItem(setOf(), "${MD}font/inter_regular.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1725263364)
internal val Res.font.inter_semibold: FontResource by lazy {
      FontResource("font:inter_semibold", setOf(
          ResourceItem(setOf(), "${MD}font/inter_semibold.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1095293195)
internal val Res.font.jetbrainsmono_bold: FontResource by lazy {
      FontResource("font:jetbrainsmono_bold", setOf(
          ResourceItem(setOf(), "${MD}font/jetbrainsmono_bold.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1600941972)
internal val Res.font.jetbrainsmono_regular: FontResource by lazy {
      FontResource("font:jetbrainsmono_regular", setOf(
          ResourceItem(setOf(), "${MD}font/jetbrainsmono_regular.ttf", -1, -1),
      ))
    }

/**
 * Keys match the property names, so a later put with the same key would replace an earlier entry;
 * all six names differ, so none is lost.
 */
@InternalResourceApi
internal fun `_collectCommonMainFont0Resources`(map: MutableMap<String, FontResource>) {
  map.put("inter_bold", Res.font.inter_bold)
  map.put("inter_medium", Res.font.inter_medium)
  map.put("inter_regular", Res.font.inter_regular)
  map.put("inter_semibold", Res.font.inter_semibold)
  map.put("jetbrainsmono_bold", Res.font.jetbrainsmono_bold)
  map.put("jetbrainsmono_regular", Res.font.jetbrainsmono_regular)
}
