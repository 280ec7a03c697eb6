/*
 * Data class for a keyed wizard with its steps in list order, an onboarding-skipped flag and
 * optional done and out callbacks.
 */
package com.nordelia.viva.models

data class Wizard(
    val key: String,
    val steps: List<WizardSteps>,
    var onboardingSkipped: Boolean = false,
    val done: (() -> Unit)?,
    val out: (() -> Unit)?
)
