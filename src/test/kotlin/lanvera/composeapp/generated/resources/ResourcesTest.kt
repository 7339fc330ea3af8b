package lanvera.composeapp.generated.resources

import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getFontResourceBytes
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.getSystemResourceEnvironment
import org.jetbrains.skia.Data
import org.jetbrains.skia.FontMgr

/** The generated accessors find their files: the .cvr slices at their offsets, and a font that Skia reads. */
class ResourcesTest {
    @Test
    fun readsStringPluralAndFontThroughTheAccessors() = runBlocking<Unit> {
        Locale.setDefault(Locale.ENGLISH)
        assertEquals("Loading", getString(Res.string.button_loading))
        assertEquals("1 hour ago", getPluralString(Res.plurals.hours_ago, 1, 1))
        assertEquals("5 changes", getPluralString(Res.plurals.pending_changes, 5, 5))

        val bytes = getFontResourceBytes(getSystemResourceEnvironment(), Res.font.inter_bold)
        val typeface = FontMgr.default.makeFromData(Data.makeFromBytes(bytes))
        assertTrue(typeface?.familyName.orEmpty().startsWith("Inter"), typeface?.familyName)
    }
}
