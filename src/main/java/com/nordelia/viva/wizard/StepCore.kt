/*
 * Base for a step's layout id and its view setup.
 */
package com.nordelia.viva.wizard

import android.view.View

abstract class StepCore(
    protected val fragment: StepFragment
) {
    abstract fun getLayout(): Int

    open fun setupView(view: View) {
    }
}
