/*
 * Holds the root object whose readBytes and getUri resolve a path under the same composeResources
 * prefix as the MD constants. Its empty nested objects serve only as receivers for the generated
 * resource properties.
 */
package lanvera.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi

@OptIn(InternalResourceApi::class)
internal object Res {
  public suspend fun readBytes(path: String): ByteArray =
      org.jetbrains.compose.resources.readResourceBytes("composeResources/lanvera.composeapp.generated.resources/$path")

  public fun getUri(path: String): String =
      org.jetbrains.compose.resources.getResourceUri("composeResources/lanvera.composeapp.generated.resources/$path")

  internal object drawable

  internal object string

  internal object array

  internal object plurals

  internal object font
}
