/*
 * Assembles, for each resource kind, a map from bare resource name to resource object by filling a
 * fresh mutable map through the matching collector function from the other files. Each map is
 * built lazily on first read, then reused, and is exposed only as a read-only Map.
 */
@file:OptIn(InternalResourceApi::class)

package lanvera.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy { 
    mutableMapOf<String, DrawableResource>().also { map ->
      lanvera.composeapp.generated.resources.`_collectCommonMainDrawable0Resources`(map)
    }
}

/**
 * This map holds only the button_loading entry, since its collector adds a single key.
 */
internal val Res.allStringResources: Map<String, StringResource> by lazy { 
    mutableMapOf<String, StringResource>().also { map ->
      lanvera.composeapp.generated.resources.`_collectCommonMainString0Resources`(map)
    }
}

/**
 * No collector is called here, so this map is always empty.
 */
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy { 
    mutableMapOf<String, StringArrayResource>()
}

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy { 
    mutableMapOf<String, PluralStringResource>().also { map ->
      lanvera.composeapp.generated.resources.`_collectCommonMainPlurals0Resources`(map)
    }
}

internal val Res.allFontResources: Map<String, FontResource> by lazy { 
    mutableMapOf<String, FontResource>().also { map ->
      lanvera.composeapp.generated.resources.`_collectCommonMainFont0Resources`(map)
    }
}
