/*
 * Bridges the platform's floating action mode callback to an ActionModeController. It forwards
 * item clicks, menu creation, preparation and teardown. It also supplies the controller's rect as
 * the content area the toolbar is positioned around.
 */
package app.actionmode

import android.graphics.Rect
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View

class ActionModeCallback2Adapter(private val callback: ActionModeController) :
    ActionMode.Callback2() {

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) =
        callback.handleItemClick(mode, item)

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) =
        callback.populateMenu(mode, menu)

    override fun onDestroyActionMode(mode: ActionMode?) =
        callback.onDestroy()

    override fun onGetContentRect(mode: ActionMode?, view: View?, rect: Rect?) {
        val r = callback.rect
        // The controller keeps a float RectF, but the platform wants integer bounds, and toInt
        // truncates toward zero, so 10.7 becomes 10; a null rect is left untouched.
        rect?.set(r.left.toInt(), r.top.toInt(), r.right.toInt(), r.bottom.toInt())
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) =
        callback.onPrepare()

}
