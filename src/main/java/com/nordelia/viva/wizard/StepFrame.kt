package com.nordelia.viva.wizard

/** The frame that shows a wizard's steps and their bottom buttons: an activity or a fragment. */
interface StepFrame {
    fun autoNext()
    fun hideAllButtons(alsoQuit: Boolean = false)
    fun showAllButtons(isRetry: Boolean = false)
    fun showBackOnly()
    fun showNextOnly(isRetry: Boolean = false)
    fun showTitle(title: String)
}
