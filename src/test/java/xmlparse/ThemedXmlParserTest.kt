package xmlparse

import android.graphics.Color
import com.nordelia.viva.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ThemedXmlParserTest {
    @Test
    fun readsAVectorWithItsThemeColour() {
        val context = RuntimeEnvironment.getApplication()
        context.setTheme(R.style.AppTheme)
        val vector = ThemedXmlParser.parse(context.theme, context.resources, context.resources.getXml(R.drawable.ic_tab_home))
        assertEquals("vector", vector.name)
        assertEquals("24.0", vector.attributes["viewportWidth"])
        val path = vector.children.single()
        assertEquals("path", path.name)
        assertEquals("M4,4h16v16h-16z", path.attributes["pathData"])
        // the theme's colorPrimary, #1E5AA8
        assertEquals(Color.parseColor("#1E5AA8"), Color.parseColor(path.attributes["fillColor"]))
    }
}
