/*
 * Holds optional copy, paste, cut and select-all handlers and turns them into a context menu.
 * populateMenu adds one item per handler that is set, with ids 0 to 3, and handleItemClick maps a
 * clicked id back to its handler. Setters can swap handlers at any time, but a menu built earlier
 * keeps its items, since onPrepare reports no change. rect is read only by the Callback2 adapter
 * for toolbar placement.
 */
package app.actionmode

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.graphics.RectF

class ActionModeController(
    var rect: RectF = RectF(),
    private var onCopy: (() -> Unit)? = null,
    private var onPaste: (() -> Unit)? = null,
    private var onCut: (() -> Unit)? = null,
    private var onSelectAll: (() -> Unit)? = null
) {

    // Unknown item ids are not handled and leave the action mode open.
    fun handleItemClick(mode: ActionMode?, item: MenuItem?): Boolean {
        // item is asserted non-null, so a null item throws NullPointerException instead of
        // returning false.
        return when (item!!.itemId) {
            0 -> {
                onCopy?.invoke()
                true
            }
            1 -> {
                onPaste?.invoke()
                true
            }
            2 -> {
                onCut?.invoke()
                true
            }
            3 -> {
                onSelectAll?.invoke()
                true
            }
            else -> return false
        }.also {
            // Runs only after one of the four ids matched, closing the mode even if that id's
            // handler has since been cleared to null.
            mode?.finish()
        }
    }

    fun populateMenu(mode: ActionMode?, menu: Menu?): Boolean {
        // Both must be non-null or IllegalArgumentException is thrown; mode is only checked here,
        // never used.
        requireNotNull(menu)
        requireNotNull(mode)
        if (null != onCopy) {
            // The item id matches its branch in handleItemClick, and the order argument equals it,
            // so items appear as copy, paste, cut, select all.
            menu.add(
                0,
                0,
                0,
                android.R.string.copy
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        if (null != onPaste) {
            menu.add(
                0,
                1,
                1,
                android.R.string.paste
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        if (null != onCut) {
            menu.add(
                0,
                2,
                2,
                android.R.string.cut
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        if (null != onSelectAll) {
            menu.add(
                0,
                3,
                3,
                android.R.string.selectAll
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        // Returning true lets the action mode start even when no handler is set and the menu is
        // empty.
        return true
    }

    fun onDestroy() {

    }

    /**
     * Returning false tells the platform the menu was not changed, so the items from populateMenu
     * stay as they are.
     */
    fun onPrepare() = false

    fun setOnCopy(onCopy: (() -> Unit)?) {
        this.onCopy = onCopy
    }

    fun setOnCut(onCut: (() -> Unit)?) {
        this.onCut = onCut
    }

    fun setOnPaste(onPaste: (() -> Unit)?) {
        this.onPaste = onPaste
    }

    fun setOnSelectAll(onSelectAll: (() -> Unit)?) {
        this.onSelectAll = onSelectAll
    }

}
