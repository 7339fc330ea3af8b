/*
 * Declares the single string resource, button_loading, read from bytes 602 to 635 of the shared
 * .cvr file that also holds the plurals, and the collector that registers it under its bare name.
 */
@file:OptIn(InternalResourceApi::class)

package lanvera.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

private const val MD: String = "composeResources/lanvera.composeapp.generated.resources/"

@delegate:ResourceContentHash(1640637749)
internal val Res.string.button_loading: StringResource by lazy {
      StringResource("string:button_loading", "button_loading", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 602, 34),
      ))
    }

@InternalResourceApi
internal fun `_collectCommonMainString0Resources`(map: MutableMap<String, StringResource>) {
  map.put("button_loading", Res.string.button_loading)
}
