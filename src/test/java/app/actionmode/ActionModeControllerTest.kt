package app.actionmode

import android.graphics.Rect
import android.graphics.RectF
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class ActionModeControllerTest {
    private class Mode : ActionMode() {
        var finished = false
        override fun finish() { finished = true }
        override fun setTitle(title: CharSequence?) {}
        override fun setTitle(resId: Int) {}
        override fun setSubtitle(subtitle: CharSequence?) {}
        override fun setSubtitle(resId: Int) {}
        override fun setCustomView(view: android.view.View?) {}
        override fun invalidate() {}
        override fun getMenu(): Menu = RoboMenu()
        override fun getTitle(): CharSequence? = null
        override fun getSubtitle(): CharSequence? = null
        override fun getCustomView(): android.view.View? = null
        override fun getMenuInflater(): android.view.MenuInflater? = null
    }

    @Test
    fun itemsAndTheirActions() {
        val done = mutableListOf<String>()
        val controller = ActionModeController(RectF(1.5f, 2f, 30.9f, 40f), onCopy = { done.add("copy") }, onSelectAll = { done.add("all") })
        val callback = ActionModeCallback2Adapter(controller)
        val menu = RoboMenu(RuntimeEnvironment.getApplication())
        val mode = Mode()
        assertTrue(callback.onCreateActionMode(mode, menu))
        // only the actions that were given are offered
        assertEquals(listOf(0, 3), (0 until menu.size()).map { menu.getItem(it).itemId })

        assertTrue(callback.onActionItemClicked(mode, RoboMenuItem(3)))
        assertEquals(listOf("all"), done)
        assertTrue(mode.finished)

        val other = Mode()
        assertFalse(callback.onActionItemClicked(other, RoboMenuItem(7)))
        assertFalse(other.finished)

        val rect = Rect()
        callback.onGetContentRect(mode, null, rect)
        assertEquals(Rect(1, 2, 30, 40), rect)
    }
}
