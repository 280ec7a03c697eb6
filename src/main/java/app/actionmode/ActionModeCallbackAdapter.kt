/*
 * Forwards each step of a plain action mode's lifecycle to an ActionModeController; with no
 * content-rect hook, the controller's rect goes unused here.
 */
package app.actionmode

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem

class ActionModeCallbackAdapter(private val callback: ActionModeController) :
    ActionMode.Callback {

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) =
        callback.handleItemClick(mode, item)

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) =
        callback.populateMenu(mode, menu)

    override fun onDestroyActionMode(mode: ActionMode?) =
        callback.onDestroy()

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) =
        callback.onPrepare()

}
