/*
 * Declares one lazily built DrawableResource per image file as an extension property on
 * Res.drawable, plus a function that copies all of them into a map the caller supplies, keyed by
 * plain name. Each property pairs an id of the form "drawable:" plus its name with a single
 * ResourceItem. That item's path is the shared prefix MD, then "drawable/", then the file name.
 * Nothing is built until a property is first read. The collect function at the end reads every
 * property, so one call to it constructs all 48 resources. The file-level opt-in lets every
 * declaration here use members marked InternalResourceApi without opting in at each use.
 */
@file:OptIn(InternalResourceApi::class)

package lanvera.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Shared root of every resource path below. Each path is MD + "drawable/" + file name, so the
 * placeholder artwork expands to
 * "composeResources/lanvera.composeapp.generated.resources/drawable/track_artwork_placeholder.png".
 * Editing this string moves all 48 paths at once, so it must keep naming the folder the files
 * actually sit in.
 */
private const val MD: String = "composeResources/lanvera.composeapp.generated.resources/"

@delegate:ResourceContentHash(1508563093)
internal val Res.drawable.account_footer_preview: DrawableResource by 
    lazy { DrawableResource("drawable:account_footer_preview", setOf(
      ResourceItem(setOf(), "${MD}drawable/account_footer_preview.png", -1, -1),
    ), ) }

/**
 * Here the name and file diverge: the property, id and map key use an underscore, but the file on
 * disk is "compose-multiplatform.xml" with a hyphen. The path therefore cannot be rebuilt from the
 * name and must be edited by hand if either side is renamed.
 */
@delegate:ResourceContentHash(-1610308674)
internal val Res.drawable.compose_multiplatform: DrawableResource by 
    lazy { DrawableResource("drawable:compose_multiplatform", setOf(
      ResourceItem(setOf(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
    ), ) }

/**
 * Of the five entries with the demo_store_ prefix, four point at .png files and one at an .xml
 * file. The extension lives only in the path string, so changing a file's format means editing
 * that path while the id, property and map key stay the same.
 */
@delegate:ResourceContentHash(1897556688)
internal val Res.drawable.demo_store_amazon_music: DrawableResource by 
    lazy { DrawableResource("drawable:demo_store_amazon_music", setOf(
      ResourceItem(setOf(), "${MD}drawable/demo_store_amazon_music.png", -1, -1),
    ), ) }

/**
 * This is the one .xml file in the demo_store_ group; apart from the extension in its path, its
 * declaration is identical in shape to its .png neighbours.
 */
@delegate:ResourceContentHash(207657797)
internal val Res.drawable.demo_store_beatport: DrawableResource by 
    lazy { DrawableResource("drawable:demo_store_beatport", setOf(
      ResourceItem(setOf(), "${MD}drawable/demo_store_beatport.xml", -1, -1),
    ), ) }

@delegate:ResourceContentHash(454429298)
internal val Res.drawable.demo_store_bleep: DrawableResource by 
    lazy { DrawableResource("drawable:demo_store_bleep", setOf(
      ResourceItem(setOf(), "${MD}drawable/demo_store_bleep.png", -1, -1),
    ), ) }

@delegate:ResourceContentHash(1210790581)
internal val Res.drawable.demo_store_qobuz: DrawableResource by 
    lazy { DrawableResource("drawable:demo_store_qobuz", setOf(
      ResourceItem(setOf(), "${MD}drawable/demo_store_qobuz.png", -1, -1),
    ), ) }

@delegate:ResourceContentHash(2009410661)
internal val Res.drawable.demo_store_volumo: DrawableResource by 
    lazy { DrawableResource("drawable:demo_store_volumo", setOf(
      ResourceItem(setOf(), "${MD}drawable/demo_store_volumo.png", -1, -1),
    ), ) }

/**
 * Each resource has its own lazy delegate, so reading this preview image does not build the
 * account footer preview or any other entry.
 */
@delegate:ResourceContentHash(-895385353)
internal val Res.drawable.onboarding_preview: DrawableResource by 
    lazy { DrawableResource("drawable:onboarding_preview", setOf(
      ResourceItem(setOf(), "${MD}drawable/onboarding_preview.png", -1, -1),
    ), ) }

/**
 * Apart from the extension in the path, nothing in this declaration distinguishes an .svg file
 * from the .png entries around it. The same holds for the source icon and the_cruz_ groups further
 * down.
 */
@delegate:ResourceContentHash(97420458)
internal val Res.drawable.resolve_duplicates_overflow_fade: DrawableResource by 
    lazy { DrawableResource("drawable:resolve_duplicates_overflow_fade", setOf(
      ResourceItem(setOf(), "${MD}drawable/resolve_duplicates_overflow_fade.svg", -1, -1),
    ), ) }

/**
 * The card back and card front are two independent resources with separate files and delegates.
 * Any pairing between them exists only in their shared name prefix.
 */
@delegate:ResourceContentHash(1709698638)
internal val Res.drawable.sauce_boss_card_back: DrawableResource by 
    lazy { DrawableResource("drawable:sauce_boss_card_back", setOf(
      ResourceItem(setOf(), "${MD}drawable/sauce_boss_card_back.png", -1, -1),
    ), ) }

@delegate:ResourceContentHash(668869041)
internal val Res.drawable.sauce_boss_card_front: DrawableResource by 
    lazy { DrawableResource("drawable:sauce_boss_card_front", setOf(
      ResourceItem(setOf(), "${MD}drawable/sauce_boss_card_front.png", -1, -1),
    ), ) }

/**
 * Start of the branded source icon set: eleven entries whose suffixes match, one for one and in
 * the same order, the eleven entries of the default set further down. Keeping that pairing means
 * that adding a suffix to one set also needs a property in the other and a put line for each.
 */
@delegate:ResourceContentHash(-768045081)
internal val Res.drawable.source_icon_redesign_branded_applemusic: DrawableResource by 
    lazy { DrawableResource("drawable:source_icon_redesign_branded_applemusic", setOf(
      ResourceItem(setOf(), "${MD}drawable/source_icon_redesign_branded_applemusic.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(737857168)
internal val Res.drawable.source_icon_redesign_branded_bandcamp: DrawableResource by 
    lazy { DrawableResource("drawable:source_icon_redesign_branded_bandcamp", setOf(
      ResourceItem(setOf(), "${MD}drawable/source_icon_redesign_branded_bandcamp.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(-1918742874)
internal val Res.drawable.source_icon_redesign_branded_discogs: DrawableResource by 
    lazy { DrawableResource("drawable:source_icon_redesign_branded_discogs", setOf(
      ResourceItem(setOf(), "${MD}drawable/source_icon_redesign_branded_discogs.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(1859609419)
internal val Res.drawable.source_icon_redesign_branded_itunes: DrawableResource by 
    lazy { DrawableResource("drawable:source_icon_redesign_branded_itunes", setOf(
      ResourceItem(setOf(), "${MD}drawable/source_icon_redesign_branded_itunes.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(1271561156)
internal val Res.drawable.source_icon_redesign_branded_rekordbox: DrawableResource by 
    lazy { DrawableResource("drawable:source_icon_redesign_branded_rekordbox", setOf(
      ResourceItem(setOf(), "${MD}drawable/source_icon_redesign_branded_rekordbox.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(-999042415)
internal val Res.drawable.source_icon_redesign_branded_soundcloud: DrawableResource by 
    lazy { DrawableResource("drawable:source_icon_redesign_branded_soundcloud", setOf(
      ResourceItem(setOf(), "${MD}drawable/source_icon_redesign_branded_soundcloud.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(-260997605)
internal val Res.drawable.source_icon_redesign_branded_spotify: DrawableResource by 
    lazy { DrawableResource("drawable:source_icon_redesign_branded_spotify", setOf(
      ResourceItem(setOf(), "${MD}drawable/source_icon_redesign_branded_spotify.svg", -1, -1),
    ), ) }

/**
 * This csv-suffixed entry is a separate resource with its own file, not a qualified variant of the
 * entry just above. A variant would be a second ResourceItem inside one DrawableResource's set.
 */
@delegate:ResourceContentHash(-344941023)
internal val Res.drawable.source_icon_redesign_branded_spotifycsv: DrawableResource by 
    lazy { DrawableResource("drawable:source_icon_redesign_branded_spotifycsv", setOf(
      ResourceItem(setOf(), "${MD}drawable/source_icon_redesign_branded_spotifycsv.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(1856935579)
internal val Res.drawable.source_icon_redesign_branded_tangle: DrawableResource by 
    lazy { DrawableResource("drawable:source_icon_redesign_branded_tangle", setOf(
      ResourceItem(setOf(), "${MD}drawable/source_icon_redesign_branded_tangle.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(249154198)
internal val Res.drawable.source_icon_redesign_branded_tidal: DrawableResource by 
    lazy { DrawableResource("drawable:source_icon_redesign_branded_tidal", setOf(
      ResourceItem(setOf(), "${MD}drawable/source_icon_redesign_branded_tidal.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(1261681239)
internal val Res.drawable.source_icon_redesign_branded_youtube: DrawableResource by 
    lazy { DrawableResource("drawable:source_icon_redesign_branded_youtube", setOf(
      ResourceItem(setOf(), "${MD}drawable/source_icon_redesign_branded_youtube.svg", -1, -1),
    ), ) }

/**
 * Start of the default set, matching the branded set suffix for suffix. Swapping "branded" for
 * "default" in any key of this pair of sets yields another key that the collect function also
 * inserts.
 */
@delegate:ResourceContentHash(53735639)
internal val Res.drawable.source_icon_redesign_default_applemusic: DrawableResource by 
    lazy { DrawableResource("drawable:source_icon_redesign_default_applemusic", setOf(
      ResourceItem(setOf(), "${MD}drawable/source_icon_redesign_default_applemusic.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(-813131836)
internal val Res.drawable.source_icon_redesign_default_bandcamp: DrawableResource by 
    lazy { DrawableResource("drawable:source_icon_redesign_default_bandcamp", setOf(
      ResourceItem(setOf(), "${MD}drawable/source_icon_redesign_default_bandcamp.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(-1936349572)
internal val Res.drawable.source_icon_redesign_default_discogs: DrawableResource by 
    lazy { DrawableResource("drawable:source_icon_redesign_default_discogs", setOf(
      ResourceItem(setOf(), "${MD}drawable/source_icon_redesign_default_discogs.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(-1495647089)
internal val Res.drawable.source_icon_redesign_default_itunes: DrawableResource by 
    lazy { DrawableResource("drawable:source_icon_redesign_default_itunes", setOf(
      ResourceItem(setOf(), "${MD}drawable/source_icon_redesign_default_itunes.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(1253954458)
internal val Res.drawable.source_icon_redesign_default_rekordbox: DrawableResource by 
    lazy { DrawableResource("drawable:source_icon_redesign_default_rekordbox", setOf(
      ResourceItem(setOf(), "${MD}drawable/source_icon_redesign_default_rekordbox.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(1217816679)
internal val Res.drawable.source_icon_redesign_default_soundcloud: DrawableResource by 
    lazy { DrawableResource("drawable:source_icon_redesign_default_soundcloud", setOf(
      ResourceItem(setOf(), "${MD}drawable/source_icon_redesign_default_soundcloud.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(268345257)
internal val Res.drawable.source_icon_redesign_default_spotify: DrawableResource by 
    lazy { DrawableResource("drawable:source_icon_redesign_default_spotify", setOf(
      ResourceItem(setOf(), "${MD}drawable/source_icon_redesign_default_spotify.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(-1662372003)
internal val Res.drawable.source_icon_redesign_default_spotifycsv: DrawableResource by 
    lazy { DrawableResource("drawable:source_icon_redesign_default_spotifycsv", setOf(
      ResourceItem(setOf(), "${MD}drawable/source_icon_redesign_default_spotifycsv.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(-18684771)
internal val Res.drawable.source_icon_redesign_default_tangle: DrawableResource by 
    lazy { DrawableResource("drawable:source_icon_redesign_default_tangle", setOf(
      ResourceItem(setOf(), "${MD}drawable/source_icon_redesign_default_tangle.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(231547500)
internal val Res.drawable.source_icon_redesign_default_tidal: DrawableResource by 
    lazy { DrawableResource("drawable:source_icon_redesign_default_tidal", setOf(
      ResourceItem(setOf(), "${MD}drawable/source_icon_redesign_default_tidal.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(-663200476)
internal val Res.drawable.source_icon_redesign_default_youtube: DrawableResource by 
    lazy { DrawableResource("drawable:source_icon_redesign_default_youtube", setOf(
      ResourceItem(setOf(), "${MD}drawable/source_icon_redesign_default_youtube.svg", -1, -1),
    ), ) }

/**
 * A single .png entry with no qualifiers, like the others. The same file is used everywhere this
 * resource is drawn.
 */
@delegate:ResourceContentHash(-1094305900)
internal val Res.drawable.supporter_confirmation_skull: DrawableResource by 
    lazy { DrawableResource("drawable:supporter_confirmation_skull", setOf(
      ResourceItem(setOf(), "${MD}drawable/supporter_confirmation_skull.png", -1, -1),
    ), ) }

@delegate:ResourceContentHash(1337502446)
internal val Res.drawable.tangle_app_icon: DrawableResource by 
    lazy { DrawableResource("drawable:tangle_app_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/tangle_app_icon.png", -1, -1),
    ), ) }

/**
 * The app icon and logo symbol share a prefix but are unrelated declarations with separate files.
 * Neither is derived from the other.
 */
@delegate:ResourceContentHash(2063857006)
internal val Res.drawable.tangle_logo_symbol: DrawableResource by 
    lazy { DrawableResource("drawable:tangle_logo_symbol", setOf(
      ResourceItem(setOf(), "${MD}drawable/tangle_logo_symbol.png", -1, -1),
    ), ) }

/**
 * Start of the the_cruz_ group, eleven .svg entries: one bolt entry, then pink, purple and red,
 * each in a plain, halftone and wiggly form. A white entry that has only the wiggly form closes
 * the group.
 */
@delegate:ResourceContentHash(-1027954135)
internal val Res.drawable.the_cruz_bolt: DrawableResource by 
    lazy { DrawableResource("drawable:the_cruz_bolt", setOf(
      ResourceItem(setOf(), "${MD}drawable/the_cruz_bolt.svg", -1, -1),
    ), ) }

/**
 * The plain colour entries carry no style suffix. The key for this one is "the_cruz_pink", not
 * "the_cruz_pink_plain".
 */
@delegate:ResourceContentHash(-956525603)
internal val Res.drawable.the_cruz_pink: DrawableResource by 
    lazy { DrawableResource("drawable:the_cruz_pink", setOf(
      ResourceItem(setOf(), "${MD}drawable/the_cruz_pink.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(1871629999)
internal val Res.drawable.the_cruz_pink_halftone: DrawableResource by 
    lazy { DrawableResource("drawable:the_cruz_pink_halftone", setOf(
      ResourceItem(setOf(), "${MD}drawable/the_cruz_pink_halftone.svg", -1, -1),
    ), ) }

/**
 * Halftone and wiggly forms are separate files and resources, not qualifiers on the plain entry.
 * Each needs its own property and put line.
 */
@delegate:ResourceContentHash(1821614068)
internal val Res.drawable.the_cruz_pink_wiggly: DrawableResource by 
    lazy { DrawableResource("drawable:the_cruz_pink_wiggly", setOf(
      ResourceItem(setOf(), "${MD}drawable/the_cruz_pink_wiggly.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(-1035338221)
internal val Res.drawable.the_cruz_purple: DrawableResource by 
    lazy { DrawableResource("drawable:the_cruz_purple", setOf(
      ResourceItem(setOf(), "${MD}drawable/the_cruz_purple.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(1692353782)
internal val Res.drawable.the_cruz_purple_halftone: DrawableResource by 
    lazy { DrawableResource("drawable:the_cruz_purple_halftone", setOf(
      ResourceItem(setOf(), "${MD}drawable/the_cruz_purple_halftone.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(-8410860)
internal val Res.drawable.the_cruz_purple_wiggly: DrawableResource by 
    lazy { DrawableResource("drawable:the_cruz_purple_wiggly", setOf(
      ResourceItem(setOf(), "${MD}drawable/the_cruz_purple_wiggly.svg", -1, -1),
    ), ) }

/**
 * Red follows the same three-form layout as pink and purple: plain here, then halftone and wiggly
 * below.
 */
@delegate:ResourceContentHash(-1746525523)
internal val Res.drawable.the_cruz_red: DrawableResource by 
    lazy { DrawableResource("drawable:the_cruz_red", setOf(
      ResourceItem(setOf(), "${MD}drawable/the_cruz_red.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(-1692808473)
internal val Res.drawable.the_cruz_red_halftone: DrawableResource by 
    lazy { DrawableResource("drawable:the_cruz_red_halftone", setOf(
      ResourceItem(setOf(), "${MD}drawable/the_cruz_red_halftone.svg", -1, -1),
    ), ) }

@delegate:ResourceContentHash(-146380510)
internal val Res.drawable.the_cruz_red_wiggly: DrawableResource by 
    lazy { DrawableResource("drawable:the_cruz_red_wiggly", setOf(
      ResourceItem(setOf(), "${MD}drawable/the_cruz_red_wiggly.svg", -1, -1),
    ), ) }

/**
 * White is the only colour without a plain or halftone entry. Code that builds a key from colour
 * and style will not find "the_cruz_white" or "the_cruz_white_halftone" in the filled map.
 */
@delegate:ResourceContentHash(-1246453534)
internal val Res.drawable.the_cruz_white_wiggly: DrawableResource by 
    lazy { DrawableResource("drawable:the_cruz_white_wiggly", setOf(
      ResourceItem(setOf(), "${MD}drawable/the_cruz_white_wiggly.svg", -1, -1),
    ), ) }

/**
 * Last declared resource. Like the others, its path is the MD prefix plus "drawable/" and the file
 * name.
 */
@delegate:ResourceContentHash(-1637362852)
internal val Res.drawable.track_artwork_placeholder: DrawableResource by 
    lazy { DrawableResource("drawable:track_artwork_placeholder", setOf(
      ResourceItem(setOf(), "${MD}drawable/track_artwork_placeholder.png", -1, -1),
    ), ) }

/**
 * Fills the caller's map with all 48 drawables, keyed by name without the "drawable:" prefix. For
 * example, key "track_artwork_placeholder" maps to the resource whose id is
 * "drawable:track_artwork_placeholder". The function only adds entries and never clears the map.
 * Because put replaces a value already stored under the same key, calling it on a map that already
 * holds any of these keys leaves the values from this call.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Reading each property here runs its lazy block if nothing has read it yet, so the lines from
  // here down build every resource in turn. All 48 keys are distinct, so within one call no entry
  // replaces another.
  map.put("account_footer_preview", Res.drawable.account_footer_preview)
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  map.put("demo_store_amazon_music", Res.drawable.demo_store_amazon_music)
  map.put("demo_store_beatport", Res.drawable.demo_store_beatport)
  map.put("demo_store_bleep", Res.drawable.demo_store_bleep)
  map.put("demo_store_qobuz", Res.drawable.demo_store_qobuz)
  map.put("demo_store_volumo", Res.drawable.demo_store_volumo)
  // Each key is the literal property name. Renaming a property without editing the string here
  // changes what callers of the map see only if the string is changed too.
  map.put("onboarding_preview", Res.drawable.onboarding_preview)
  map.put("resolve_duplicates_overflow_fade", Res.drawable.resolve_duplicates_overflow_fade)
  map.put("sauce_boss_card_back", Res.drawable.sauce_boss_card_back)
  map.put("sauce_boss_card_front", Res.drawable.sauce_boss_card_front)
  // The branded lines run from here through the youtube entry, and the default lines follow in the
  // same suffix order. That order matches the declarations above, so a missing pair shows up as a
  // gap in either run.
  map.put("source_icon_redesign_branded_applemusic", Res.drawable.source_icon_redesign_branded_applemusic)
  map.put("source_icon_redesign_branded_bandcamp", Res.drawable.source_icon_redesign_branded_bandcamp)
  map.put("source_icon_redesign_branded_discogs", Res.drawable.source_icon_redesign_branded_discogs)
  map.put("source_icon_redesign_branded_itunes", Res.drawable.source_icon_redesign_branded_itunes)
  map.put("source_icon_redesign_branded_rekordbox", Res.drawable.source_icon_redesign_branded_rekordbox)
  map.put("source_icon_redesign_branded_soundcloud", Res.drawable.source_icon_redesign_branded_soundcloud)
  map.put("source_icon_redesign_branded_spotify", Res.drawable.source_icon_redesign_branded_spotify)
  map.put("source_icon_redesign_branded_spotifycsv", Res.drawable.source_icon_redesign_branded_spotifycsv)
  map.put("source_icon_redesign_branded_tangle", Res.drawable.source_icon_redesign_branded_tangle)
  map.put("source_icon_redesign_branded_tidal", Res.drawable.source_icon_redesign_branded_tidal)
  map.put("source_icon_redesign_branded_youtube", Res.drawable.source_icon_redesign_branded_youtube)
  // Default icons are inserted after all branded ones. Each key differs from its branded
  // counterpart only in the "default" segment.
  map.put("source_icon_redesign_default_applemusic", Res.drawable.source_icon_redesign_default_applemusic)
  map.put("source_icon_redesign_default_bandcamp", Res.drawable.source_icon_redesign_default_bandcamp)
  map.put("source_icon_redesign_default_discogs", Res.drawable.source_icon_redesign_default_discogs)
  map.put("source_icon_redesign_default_itunes", Res.drawable.source_icon_redesign_default_itunes)
  map.put("source_icon_redesign_default_rekordbox", Res.drawable.source_icon_redesign_default_rekordbox)
  map.put("source_icon_redesign_default_soundcloud", Res.drawable.source_icon_redesign_default_soundcloud)
  map.put("source_icon_redesign_default_spotify", Res.drawable.source_icon_redesign_default_spotify)
  map.put("source_icon_redesign_default_spotifycsv", Res.drawable.source_icon_redesign_default_spotifycsv)
  map.put("source_icon_redesign_default_tangle", Res.drawable.source_icon_redesign_default_tangle)
  map.put("source_icon_redesign_default_tidal", Res.drawable.source_icon_redesign_default_tidal)
  map.put("source_icon_redesign_default_youtube", Res.drawable.source_icon_redesign_default_youtube)
  map.put("supporter_confirmation_skull", Res.drawable.supporter_confirmation_skull)
  map.put("tangle_app_icon", Res.drawable.tangle_app_icon)
  map.put("tangle_logo_symbol", Res.drawable.tangle_logo_symbol)
  // The the_cruz_ lines mirror the eleven declarations above, including the lone white wiggly
  // entry. No key exists here for a form that has no property.
  map.put("the_cruz_bolt", Res.drawable.the_cruz_bolt)
  map.put("the_cruz_pink", Res.drawable.the_cruz_pink)
  map.put("the_cruz_pink_halftone", Res.drawable.the_cruz_pink_halftone)
  map.put("the_cruz_pink_wiggly", Res.drawable.the_cruz_pink_wiggly)
  map.put("the_cruz_purple", Res.drawable.the_cruz_purple)
  map.put("the_cruz_purple_halftone", Res.drawable.the_cruz_purple_halftone)
  map.put("the_cruz_purple_wiggly", Res.drawable.the_cruz_purple_wiggly)
  map.put("the_cruz_red", Res.drawable.the_cruz_red)
  map.put("the_cruz_red_halftone", Res.drawable.the_cruz_red_halftone)
  map.put("the_cruz_red_wiggly", Res.drawable.the_cruz_red_wiggly)
  map.put("the_cruz_white_wiggly", Res.drawable.the_cruz_white_wiggly)
  // Last entry. A property declared above but left out of this function stays reachable through
  // its own accessor yet is absent from the map, so each new property needs its own put line.
  map.put("track_artwork_placeholder", Res.drawable.track_artwork_placeholder)
}
