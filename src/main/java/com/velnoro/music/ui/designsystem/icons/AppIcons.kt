/*
 * Maps the app's own icon names onto Phosphor ImageVectors, so screens reach glyphs through one
 * object instead of importing the icon library directly. Each base function returns one library
 * extension property, in Regular or Fill weight, on every call, and the object keeps no state, so
 * accessors can be called in any order. Alias functions and the property forms call other
 * accessors rather than the library, so changing the target of one base function changes every
 * name chained onto it. The fill-weight imports are renamed with a Fill suffix because the regular
 * and fill packages export same-named properties that would otherwise collide in this file.
 */
package com.velnoro.music.ui.designsystem.icons

import androidx.compose.ui.graphics.vector.ImageVector
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Fill
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.fill.Pause
import com.adamglin.phosphoricons.fill.Play
import com.adamglin.phosphoricons.fill.BookmarkSimple as BookmarkSimpleFill
import com.adamglin.phosphoricons.fill.Detective as DetectiveFill
import com.adamglin.phosphoricons.fill.DiamondsFour as DiamondsFourFill
import com.adamglin.phosphoricons.fill.Disc as DiscFill
import com.adamglin.phosphoricons.fill.Equalizer as EqualizerFill
import com.adamglin.phosphoricons.fill.EyeSlash as EyeSlashFill
import com.adamglin.phosphoricons.fill.Flask as FlaskFill
import com.adamglin.phosphoricons.fill.FloppyDisk as FloppyDiskFill
import com.adamglin.phosphoricons.fill.Folder as FolderFill
import com.adamglin.phosphoricons.fill.Gear as GearFill
import com.adamglin.phosphoricons.fill.HardDrive as HardDriveFill
import com.adamglin.phosphoricons.fill.Heart as HeartFill
import com.adamglin.phosphoricons.fill.House as HouseFill
import com.adamglin.phosphoricons.fill.MusicNotes as MusicNotesFill
import com.adamglin.phosphoricons.fill.Placeholder as PlaceholderFill
import com.adamglin.phosphoricons.fill.Prohibit as ProhibitFill
import com.adamglin.phosphoricons.fill.PuzzlePiece as PuzzlePieceFill
import com.adamglin.phosphoricons.fill.SealCheck as SealCheckFill
import com.adamglin.phosphoricons.fill.Star as StarFill
import com.adamglin.phosphoricons.fill.Tag as TagFill
import com.adamglin.phosphoricons.fill.Question as QuestionFill
import com.adamglin.phosphoricons.fill.Usb as UsbFill
import com.adamglin.phosphoricons.fill.Users as UsersFill
import com.adamglin.phosphoricons.regular.ArrowClockwise
import com.adamglin.phosphoricons.regular.ArrowCounterClockwise
import com.adamglin.phosphoricons.regular.ArrowSquareOut
import com.adamglin.phosphoricons.regular.ArrowsClockwise
import com.adamglin.phosphoricons.regular.ArrowsLeftRight
import com.adamglin.phosphoricons.regular.ArrowsMerge
import com.adamglin.phosphoricons.regular.ArrowsSplit
import com.adamglin.phosphoricons.regular.DownloadSimple
import com.adamglin.phosphoricons.regular.BookmarkSimple
import com.adamglin.phosphoricons.regular.Calendar
import com.adamglin.phosphoricons.regular.CaretDown
import com.adamglin.phosphoricons.regular.CaretLeft
import com.adamglin.phosphoricons.regular.CaretRight
import com.adamglin.phosphoricons.regular.CaretUp
import com.adamglin.phosphoricons.regular.CellTower
import com.adamglin.phosphoricons.regular.ChatDots
import com.adamglin.phosphoricons.regular.Check
import com.adamglin.phosphoricons.regular.CheckCircle
import com.adamglin.phosphoricons.regular.Checks
import com.adamglin.phosphoricons.regular.CheckSquare
import com.adamglin.phosphoricons.regular.CircleNotch
import com.adamglin.phosphoricons.regular.CirclesThree
import com.adamglin.phosphoricons.regular.ClipboardText
import com.adamglin.phosphoricons.regular.Clock
import com.adamglin.phosphoricons.regular.Cloud
import com.adamglin.phosphoricons.regular.Coffee
import com.adamglin.phosphoricons.regular.Copy
import com.adamglin.phosphoricons.regular.CopySimple
import com.adamglin.phosphoricons.regular.CornersOut
import com.adamglin.phosphoricons.regular.Database
import com.adamglin.phosphoricons.regular.Detective
import com.adamglin.phosphoricons.regular.DeviceMobile
import com.adamglin.phosphoricons.regular.Devices
import com.adamglin.phosphoricons.regular.DiamondsFour
import com.adamglin.phosphoricons.regular.Disc
import com.adamglin.phosphoricons.regular.DiscordLogo
import com.adamglin.phosphoricons.regular.DotsThree
import com.adamglin.phosphoricons.regular.Equalizer
import com.adamglin.phosphoricons.regular.Export
import com.adamglin.phosphoricons.regular.Eye
import com.adamglin.phosphoricons.regular.EyeSlash
import com.adamglin.phosphoricons.regular.Flask
import com.adamglin.phosphoricons.regular.FloppyDisk
import com.adamglin.phosphoricons.regular.Folder
import com.adamglin.phosphoricons.regular.Funnel
import com.adamglin.phosphoricons.regular.FunnelSimple
import com.adamglin.phosphoricons.regular.Gauge
import com.adamglin.phosphoricons.regular.Gear
import com.adamglin.phosphoricons.regular.Globe
import com.adamglin.phosphoricons.regular.Graph
import com.adamglin.phosphoricons.regular.HardDrive
import com.adamglin.phosphoricons.regular.Headphones
import com.adamglin.phosphoricons.regular.Heart
import com.adamglin.phosphoricons.regular.House
import com.adamglin.phosphoricons.regular.Info
import com.adamglin.phosphoricons.regular.Intersect
import com.adamglin.phosphoricons.regular.Lifebuoy
import com.adamglin.phosphoricons.regular.LightbulbFilament
import com.adamglin.phosphoricons.regular.Lightning
import com.adamglin.phosphoricons.regular.Link
import com.adamglin.phosphoricons.regular.ListDashes
import com.adamglin.phosphoricons.regular.ListMagnifyingGlass
import com.adamglin.phosphoricons.regular.LockSimple
import com.adamglin.phosphoricons.regular.MagicWand
import com.adamglin.phosphoricons.regular.MagnifyingGlass
import com.adamglin.phosphoricons.regular.Minus
import com.adamglin.phosphoricons.regular.MinusCircle
import com.adamglin.phosphoricons.regular.MusicNote
import com.adamglin.phosphoricons.regular.MusicNotes
import com.adamglin.phosphoricons.regular.NotePencil
import com.adamglin.phosphoricons.regular.PianoKeys
import com.adamglin.phosphoricons.regular.Placeholder
import com.adamglin.phosphoricons.regular.Playlist
import com.adamglin.phosphoricons.regular.Plug
import com.adamglin.phosphoricons.regular.Plus
import com.adamglin.phosphoricons.regular.PlusCircle
import com.adamglin.phosphoricons.regular.Prohibit
import com.adamglin.phosphoricons.regular.PushPin
import com.adamglin.phosphoricons.regular.PushPinSlash
import com.adamglin.phosphoricons.regular.PuzzlePiece
import com.adamglin.phosphoricons.regular.Question
import com.adamglin.phosphoricons.regular.Queue
import com.adamglin.phosphoricons.regular.SealCheck
import com.adamglin.phosphoricons.regular.ShareFat
import com.adamglin.phosphoricons.regular.ShoppingCartSimple
import com.adamglin.phosphoricons.regular.SignIn
import com.adamglin.phosphoricons.regular.SignOut
import com.adamglin.phosphoricons.regular.SkipBack
import com.adamglin.phosphoricons.regular.SkipForward
import com.adamglin.phosphoricons.regular.SlidersHorizontal
import com.adamglin.phosphoricons.regular.SplitHorizontal
import com.adamglin.phosphoricons.regular.Square
import com.adamglin.phosphoricons.regular.SquareHalf
import com.adamglin.phosphoricons.regular.SquaresFour
import com.adamglin.phosphoricons.regular.Star
import com.adamglin.phosphoricons.regular.Storefront
import com.adamglin.phosphoricons.regular.Table
import com.adamglin.phosphoricons.regular.Tag
import com.adamglin.phosphoricons.regular.TextAa
import com.adamglin.phosphoricons.regular.Trash
import com.adamglin.phosphoricons.regular.Usb
import com.adamglin.phosphoricons.regular.User
import com.adamglin.phosphoricons.regular.Users
import com.adamglin.phosphoricons.regular.VinylRecord
import com.adamglin.phosphoricons.regular.Warning
import com.adamglin.phosphoricons.regular.WarningCircle
import com.adamglin.phosphoricons.regular.WarningOctagon
import com.adamglin.phosphoricons.regular.Waveform
import com.adamglin.phosphoricons.regular.X

/**
 * Centralized, app-owned icon vocabulary for Phosphor icons.
 *
 * Each exposed function returns the Regular-weight (outlined) variant unless
 * a `*Fill` accessor is provided explicitly.
 *
 * Source-brand glyphs come from [SourceIcons].
 */
object AppIcons {
    /**
     * Each base accessor is a single expression that returns a property on PhosphorIcons.Regular
     * or PhosphorIcons.Fill, so any caching of the vector is left to the library and nothing is
     * held by this object.
     */
    fun placeholder(): ImageVector = PhosphorIcons.Regular.Placeholder

    /**
     * Reads PlaceholderFill, the renamed fill import, because the plain name Placeholder already
     * refers to the regular-weight import; every other Fill accessor here works through the same
     * renaming.
     */
    fun placeholderFill(): ImageVector = PhosphorIcons.Fill.PlaceholderFill

    /**
     * Calls equalizer() rather than naming a glyph itself, so changing the glyph in equalizer()
     * also changes this default; the AppIcons qualifier resolves to the same object the call is
     * made from.
     */
    fun equalizerDefault(): ImageVector = AppIcons.equalizer()
    /**
     * Calls equalizerFill() the same way, so the default filled glyph stays paired with the
     * default outline one.
     */
    fun equalizerFillDefault(): ImageVector = AppIcons.equalizerFill()

    fun squaresFour(): ImageVector = PhosphorIcons.Regular.SquaresFour
    fun arrowsMerge(): ImageVector = PhosphorIcons.Regular.ArrowsMerge
    fun arrowsSplit(): ImageVector = PhosphorIcons.Regular.ArrowsSplit
    fun circleNotch(): ImageVector = PhosphorIcons.Regular.CircleNotch
    fun intersect(): ImageVector = PhosphorIcons.Regular.Intersect
    fun circlesThree(): ImageVector = PhosphorIcons.Regular.CirclesThree
    /**
     * This glyph is separate from the single-arrow ArrowClockwise on the line after next, so
     * changing it leaves arrowClockwise() and everything that calls it untouched.
     */
    fun arrowsClockwise(): ImageVector = PhosphorIcons.Regular.ArrowsClockwise
    fun arrowsLeftRight(): ImageVector = PhosphorIcons.Regular.ArrowsLeftRight
    fun arrowClockwise(): ImageVector = PhosphorIcons.Regular.ArrowClockwise
    fun arrowCounterClockwise(): ImageVector = PhosphorIcons.Regular.ArrowCounterClockwise
    fun arrowSquareOut(): ImageVector = PhosphorIcons.Regular.ArrowSquareOut
    fun dotsThree(): ImageVector = PhosphorIcons.Regular.DotsThree
    fun tag(): ImageVector = PhosphorIcons.Regular.Tag
    fun tagFill(): ImageVector = PhosphorIcons.Fill.TagFill
    fun link(): ImageVector = PhosphorIcons.Regular.Link
    fun table(): ImageVector = PhosphorIcons.Regular.Table
    fun graph(): ImageVector = PhosphorIcons.Regular.Graph
    fun caretUp(): ImageVector = PhosphorIcons.Regular.CaretUp
    fun caretRight(): ImageVector = PhosphorIcons.Regular.CaretRight
    fun caretDown(): ImageVector = PhosphorIcons.Regular.CaretDown
    fun caretLeft(): ImageVector = PhosphorIcons.Regular.CaretLeft
    fun chatDots(): ImageVector = PhosphorIcons.Regular.ChatDots
    fun discordLogo(): ImageVector = PhosphorIcons.Regular.DiscordLogo
    fun lifebuoy(): ImageVector = PhosphorIcons.Regular.Lifebuoy
    fun cellTower(): ImageVector = PhosphorIcons.Regular.CellTower
    fun clipboardText(): ImageVector = PhosphorIcons.Regular.ClipboardText
    /**
     * Named close but returns the X glyph; the close and x properties both call here, so swapping
     * this glyph changes every caller that reads either name.
     */
    fun close(): ImageVector = PhosphorIcons.Regular.X
    fun magnifyingGlass(): ImageVector = PhosphorIcons.Regular.MagnifyingGlass
    fun globe(): ImageVector = PhosphorIcons.Regular.Globe
    fun magicWand(): ImageVector = PhosphorIcons.Regular.MagicWand
    fun listMagnifyingGlass(): ImageVector = PhosphorIcons.Regular.ListMagnifyingGlass

    fun folder(): ImageVector = PhosphorIcons.Regular.Folder
    fun folderFill(): ImageVector = PhosphorIcons.Fill.FolderFill
    fun database(): ImageVector = PhosphorIcons.Regular.Database
    fun heart(): ImageVector = PhosphorIcons.Regular.Heart
    fun heartFill(): ImageVector = PhosphorIcons.Fill.HeartFill
    fun bookmarkSimple(): ImageVector = PhosphorIcons.Regular.BookmarkSimple
    fun bookmarkSimpleFill(): ImageVector = PhosphorIcons.Fill.BookmarkSimpleFill
    fun vinylRecord(): ImageVector = PhosphorIcons.Regular.VinylRecord
    fun shoppingCartSimple(): ImageVector = PhosphorIcons.Regular.ShoppingCartSimple
    /**
     * An alias with no glyph of its own: no regular ShoppingCart is imported, so shoppingCart()
     * and the shoppingCart property both end at ShoppingCartSimple after one or two calls.
     */
    fun shoppingCart(): ImageVector = shoppingCartSimple()
    fun storefront(): ImageVector = PhosphorIcons.Regular.Storefront
    fun square(): ImageVector = PhosphorIcons.Regular.Square
    fun squareHalf(): ImageVector = PhosphorIcons.Regular.SquareHalf
    fun funnelSimple(): ImageVector = PhosphorIcons.Regular.FunnelSimple
    fun funnel(): ImageVector = PhosphorIcons.Regular.Funnel
    fun listDashes(): ImageVector = PhosphorIcons.Regular.ListDashes

    fun playlist(): ImageVector = PhosphorIcons.Regular.Playlist
    /**
     * MusicNote and MusicNotes on the next line are separate library glyphs, and only MusicNotes
     * has a filled counterpart here.
     */
    fun musicNote(): ImageVector = PhosphorIcons.Regular.MusicNote
    fun musicNotes(): ImageVector = PhosphorIcons.Regular.MusicNotes
    fun musicNotesFill(): ImageVector = PhosphorIcons.Fill.MusicNotesFill
    /**
     * Play and Pause are exposed only in fill weight and are imported without an alias, because no
     * regular-weight Play or Pause is imported that their names could clash with.
     */
    fun playFill(): ImageVector = PhosphorIcons.Fill.Play
    fun pauseFill(): ImageVector = PhosphorIcons.Fill.Pause
    fun skipBack(): ImageVector = PhosphorIcons.Regular.SkipBack
    fun skipForward(): ImageVector = PhosphorIcons.Regular.SkipForward
    fun queue(): ImageVector = PhosphorIcons.Regular.Queue

    fun coffee(): ImageVector = PhosphorIcons.Regular.Coffee
    fun lightning(): ImageVector = PhosphorIcons.Regular.Lightning
    fun lightbulbFilament(): ImageVector = PhosphorIcons.Regular.LightbulbFilament
    fun house(): ImageVector = PhosphorIcons.Regular.House
    fun houseFill(): ImageVector = PhosphorIcons.Fill.HouseFill
    fun headphones(): ImageVector = PhosphorIcons.Regular.Headphones
    fun devices(): ImageVector = PhosphorIcons.Regular.Devices
    fun hardDrive(): ImageVector = PhosphorIcons.Regular.HardDrive
    fun hardDriveFill(): ImageVector = PhosphorIcons.Fill.HardDriveFill
    fun waveform(): ImageVector = PhosphorIcons.Regular.Waveform
    fun disc(): ImageVector = PhosphorIcons.Regular.Disc
    fun discFill(): ImageVector = PhosphorIcons.Fill.DiscFill
    fun usb(): ImageVector = PhosphorIcons.Regular.Usb
    fun usbFill(): ImageVector = PhosphorIcons.Fill.UsbFill
    fun plus(): ImageVector = PhosphorIcons.Regular.Plus
    fun plug(): ImageVector = PhosphorIcons.Regular.Plug
    fun puzzlePiece(): ImageVector = PhosphorIcons.Regular.PuzzlePiece
    fun puzzlePieceFill(): ImageVector = PhosphorIcons.Fill.PuzzlePieceFill
    /**
     * The badgePlus() alias and the plusCircle property both call this function, so both follow
     * any change here.
     */
    fun plusCircle(): ImageVector = PhosphorIcons.Regular.PlusCircle
    fun sealCheck(): ImageVector = PhosphorIcons.Regular.SealCheck
    fun sealCheckFill(): ImageVector = PhosphorIcons.Fill.SealCheckFill
    fun prohibit(): ImageVector = PhosphorIcons.Regular.Prohibit
    fun prohibitFill(): ImageVector = PhosphorIcons.Fill.ProhibitFill
    fun pushPin(): ImageVector = PhosphorIcons.Regular.PushPin
    fun pushPinSlash(): ImageVector = PhosphorIcons.Regular.PushPinSlash

    fun check(): ImageVector = PhosphorIcons.Regular.Check
    fun checkSquare(): ImageVector = PhosphorIcons.Regular.CheckSquare
    fun checkCircle(): ImageVector = PhosphorIcons.Regular.CheckCircle
    /**
     * Returns the Checks glyph under the name doneAll; it is a separate library icon from the
     * Check that check() returns three lines up.
     */
    fun doneAll(): ImageVector = PhosphorIcons.Regular.Checks
    fun info(): ImageVector = PhosphorIcons.Regular.Info
    fun cloud(): ImageVector = PhosphorIcons.Regular.Cloud
    fun deviceMobile(): ImageVector = PhosphorIcons.Regular.DeviceMobile
    fun shareFat(): ImageVector = PhosphorIcons.Regular.ShareFat
    /**
     * The only accessor chain here whose glyph does not come from Phosphor: it asks
     * SourceIcons.icon for the Tangle source kind in its Branded appearance and returns whatever
     * vector that call yields, so this glyph's look is set outside this object.
     */
    fun tangleSource(): ImageVector = SourceIcons.icon(SourceKind.Tangle, TangleSourceIconAppearance.Branded)
    fun calendar(): ImageVector = PhosphorIcons.Regular.Calendar
    fun clock(): ImageVector = PhosphorIcons.Regular.Clock
    fun gauge(): ImageVector = PhosphorIcons.Regular.Gauge
    fun pianoKeys(): ImageVector = PhosphorIcons.Regular.PianoKeys
    fun textAa(): ImageVector = PhosphorIcons.Regular.TextAa

    fun signIn(): ImageVector = PhosphorIcons.Regular.SignIn
    fun user(): ImageVector = PhosphorIcons.Regular.User
    fun users(): ImageVector = PhosphorIcons.Regular.Users
    fun usersFill(): ImageVector = PhosphorIcons.Fill.UsersFill
    fun export(): ImageVector = PhosphorIcons.Regular.Export
    fun signOut(): ImageVector = PhosphorIcons.Regular.SignOut
    fun lockSimple(): ImageVector = PhosphorIcons.Regular.LockSimple
    fun minus(): ImageVector = PhosphorIcons.Regular.Minus
    /**
     * minusCircle() backs the remove() alias, while plain minus() backs both the minus and minusLg
     * properties, so the two minus shapes can change independently.
     */
    fun minusCircle(): ImageVector = PhosphorIcons.Regular.MinusCircle
    fun cornersOut(): ImageVector = PhosphorIcons.Regular.CornersOut

    /**
     * The base of the equalizerDefault() chain near the top of the object, so changing this glyph
     * changes both names.
     */
    fun equalizer(): ImageVector = PhosphorIcons.Regular.Equalizer
    fun equalizerFill(): ImageVector = PhosphorIcons.Fill.EqualizerFill
    fun slidersHorizontal(): ImageVector = PhosphorIcons.Regular.SlidersHorizontal

    fun warning(): ImageVector = PhosphorIcons.Regular.Warning
    fun warningCircle(): ImageVector = PhosphorIcons.Regular.WarningCircle
    fun warningOctagon(): ImageVector = PhosphorIcons.Regular.WarningOctagon
    fun splitHorizontal(): ImageVector = PhosphorIcons.Regular.SplitHorizontal

    fun gear(): ImageVector = PhosphorIcons.Regular.Gear
    fun gearFill(): ImageVector = PhosphorIcons.Fill.GearFill

    fun flask(): ImageVector = PhosphorIcons.Regular.Flask
    fun flaskFill(): ImageVector = PhosphorIcons.Fill.FlaskFill
    /**
     * The diamondsFour and detective pairs can only be called as functions; none of these four has
     * a property form below.
     */
    fun diamondsFour(): ImageVector = PhosphorIcons.Regular.DiamondsFour
    fun diamondsFourFill(): ImageVector = PhosphorIcons.Fill.DiamondsFourFill
    fun detective(): ImageVector = PhosphorIcons.Regular.Detective
    fun detectiveFill(): ImageVector = PhosphorIcons.Fill.DetectiveFill

    fun floppyDisk(): ImageVector = PhosphorIcons.Regular.FloppyDisk
    /**
     * floppyDiskFill has no property form; the floppyDisk property below covers only the outline
     * weight.
     */
    fun floppyDiskFill(): ImageVector = PhosphorIcons.Fill.FloppyDiskFill

    fun trash(): ImageVector = PhosphorIcons.Regular.Trash
    fun copy(): ImageVector = PhosphorIcons.Regular.Copy
    fun copySimple(): ImageVector = PhosphorIcons.Regular.CopySimple
    fun notePencil(): ImageVector = PhosphorIcons.Regular.NotePencil
    /**
     * The eyeOff() alias and the eyeSlash property both call this function, so changing the glyph
     * here changes both.
     */
    fun eyeSlash(): ImageVector = PhosphorIcons.Regular.EyeSlash
    fun eyeSlashFill(): ImageVector = PhosphorIcons.Fill.EyeSlashFill
    fun eye(): ImageVector = PhosphorIcons.Regular.Eye
    // The library row menu's names for the glyphs above and beside them.
    fun eyeOff(): ImageVector = eyeSlash()
    fun badgePlus(): ImageVector = plusCircle()
    /**
     * merge() and split() reach the library through arrowsMerge() and arrowsSplit(), which the
     * arrowsMerge and arrowsSplit properties also call, so one edit there changes all four names.
     */
    fun merge(): ImageVector = arrowsMerge()
    fun split(): ImageVector = arrowsSplit()
    /**
     * Resolves to the single-arrow ArrowClockwise, not the two-arrow ArrowsClockwise that
     * arrowsClockwise() returns.
     */
    fun retry(): ImageVector = arrowClockwise()
    fun remove(): ImageVector = minusCircle()
    /**
     * Unlike the aliases just above, download() reads its glyph, DownloadSimple, straight from the
     * library rather than going through another accessor.
     */
    fun download(): ImageVector = PhosphorIcons.Regular.DownloadSimple

    fun star(): ImageVector = PhosphorIcons.Regular.Star
    fun starFill(): ImageVector = PhosphorIcons.Fill.StarFill

    /**
     * Neither question() nor questionFill() has a property form, so callers must use these
     * function calls.
     */
    fun question(): ImageVector = PhosphorIcons.Regular.Question
    fun questionFill(): ImageVector = PhosphorIcons.Fill.QuestionFill

    /** The object itself, for callers that reach the accessors through `instance`. */
    val instance get() = this

    // Property forms of the accessors above, for callers that read them as values.
    val placeholder: ImageVector get() = placeholder()
    /**
     * Kotlin lets a property and a zero-argument function share a name, and on the JVM this getter
     * compiles to getSquaresFour, which does not clash with squaresFour(). No getter has a backing
     * field, so every read calls the function again. Not every function has a property here:
     * circleNotch, table and graph, among others, can only be called as functions.
     */
    val squaresFour: ImageVector get() = squaresFour()
    val arrowsMerge: ImageVector get() = arrowsMerge()
    val arrowsSplit: ImageVector get() = arrowsSplit()
    val intersect: ImageVector get() = intersect()
    val circlesThree: ImageVector get() = circlesThree()
    val arrowsClockwise: ImageVector get() = arrowsClockwise()
    val arrowsLeftRight: ImageVector get() = arrowsLeftRight()
    val arrowClockwise: ImageVector get() = arrowClockwise()
    val arrowCounterClockwise: ImageVector get() = arrowCounterClockwise()
    val arrowSquareOut: ImageVector get() = arrowSquareOut()
    val dotsThree: ImageVector get() = dotsThree()
    val tag: ImageVector get() = tag()
    val tagFill: ImageVector get() = tagFill()
    val link: ImageVector get() = link()
    val caretUp: ImageVector get() = caretUp()
    val caretRight: ImageVector get() = caretRight()
    val caretDown: ImageVector get() = caretDown()
    val caretLeft: ImageVector get() = caretLeft()
    val chatDots: ImageVector get() = chatDots()
    val discordLogo: ImageVector get() = discordLogo()
    val clipboardText: ImageVector get() = clipboardText()
    /**
     * The close and x properties both read close(), so they always yield the same glyph.
     */
    val close: ImageVector get() = close()
    /** The close glyph under the name the window chrome reads. */
    val x: ImageVector get() = close()
    val magnifyingGlass: ImageVector get() = magnifyingGlass()
    val globe: ImageVector get() = globe()
    val folder: ImageVector get() = folder()
    val folderFill: ImageVector get() = folderFill()
    val database: ImageVector get() = database()
    val heart: ImageVector get() = heart()
    val heartFill: ImageVector get() = heartFill()
    val bookmarkSimple: ImageVector get() = bookmarkSimple()
    val bookmarkSimpleFill: ImageVector get() = bookmarkSimpleFill()
    val vinylRecord: ImageVector get() = vinylRecord()
    val square: ImageVector get() = square()
    val squareHalf: ImageVector get() = squareHalf()
    val funnelSimple: ImageVector get() = funnelSimple()
    val listDashes: ImageVector get() = listDashes()
    val playlist: ImageVector get() = playlist()
    val musicNotes: ImageVector get() = musicNotes()
    val musicNotesFill: ImageVector get() = musicNotesFill()
    val playFill: ImageVector get() = playFill()
    val pauseFill: ImageVector get() = pauseFill()
    val coffee: ImageVector get() = coffee()
    val lightning: ImageVector get() = lightning()
    val house: ImageVector get() = house()
    val houseFill: ImageVector get() = houseFill()
    val headphones: ImageVector get() = headphones()
    val devices: ImageVector get() = devices()
    val disc: ImageVector get() = disc()
    val discFill: ImageVector get() = discFill()
    /**
     * This getter takes the JVM name getPlus, the plain name the capitalised Plus property would
     * also receive.
     */
    val plus: ImageVector get() = plus()
    // The capitalised names some callers use; on the JVM their getters would clash with plus, trash and check.
    @get:JvmName("getPlusIcon") val Plus: ImageVector get() = plus()
    @get:JvmName("getTrashIcon") val Trash: ImageVector get() = trash()
    @get:JvmName("getCheckIcon") val Check: ImageVector get() = check()
    /**
     * ChevronDown needs no JvmName, because no property is named chevronDown and so getChevronDown
     * is unique; it returns the same CaretDown glyph as the caretDown property.
     */
    val ChevronDown: ImageVector get() = caretDown()
    val plug: ImageVector get() = plug()
    val plusCircle: ImageVector get() = plusCircle()
    val sealCheckFill: ImageVector get() = sealCheckFill()
    val prohibitFill: ImageVector get() = prohibitFill()
    /**
     * This getter keeps the name getCheck, which is why the capitalised Check above uses
     * getCheckIcon; both properties return the glyph from check().
     */
    val check: ImageVector get() = check()
    /**
     * Reads shoppingCart(), which itself calls shoppingCartSimple(), so this property follows any
     * change to either function.
     */
    val shoppingCart: ImageVector get() = shoppingCart()
    val cloud: ImageVector get() = cloud()
    val deviceMobile: ImageVector get() = deviceMobile()
    val shareFat: ImageVector get() = shareFat()
    /**
     * Every read calls SourceIcons.icon again through tangleSource(); no result is stored on this
     * object.
     */
    val tangleSource: ImageVector get() = tangleSource()
    val signIn: ImageVector get() = signIn()
    val user: ImageVector get() = user()
    val users: ImageVector get() = users()
    val export: ImageVector get() = export()
    val minus: ImageVector get() = minus()
    /** The minus glyph under the name the window chrome's minimise button reads. */
    val minusLg: ImageVector get() = minus()
    val cornersOut: ImageVector get() = cornersOut()
    val slidersHorizontal: ImageVector get() = slidersHorizontal()
    /**
     * Only the Circle and Octagon warning glyphs have property forms; the plain Warning glyph can
     * only be reached by calling warning().
     */
    val warningCircle: ImageVector get() = warningCircle()
    val warningOctagon: ImageVector get() = warningOctagon()
    val splitHorizontal: ImageVector get() = splitHorizontal()
    val gear: ImageVector get() = gear()
    val flask: ImageVector get() = flask()
    val flaskFill: ImageVector get() = flaskFill()
    val floppyDisk: ImageVector get() = floppyDisk()
    /**
     * This getter keeps the JVM name getTrash, which is why the capitalised Trash above carries
     * getTrashIcon instead; removing either JvmName or renaming either property means checking the
     * other.
     */
    val trash: ImageVector get() = trash()
    val copy: ImageVector get() = copy()
    val notePencil: ImageVector get() = notePencil()
    val eyeSlash: ImageVector get() = eyeSlash()
    val eyeSlashFill: ImageVector get() = eyeSlashFill()
    val eye: ImageVector get() = eye()
    /**
     * starFill has a property form but star() does not, so callers that need the outline star must
     * call the function.
     */
    val starFill: ImageVector get() = starFill()
}
