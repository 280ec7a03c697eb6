/*
 * One wizard step, holding an image, texts, button labels and optional callbacks; only key and img
 * are required.
 */
package com.nordelia.viva.models

/**
 * Equality compares the lambda fields by reference, so two steps match only when they share the
 * same callback objects.
 */
data class WizardSteps(
    val key: String,
    val img: String,
    val body: String?,
    val title: String?,
    val allowBack: Boolean?,
    val poll: (() -> Unit)?,
    val skip: Int?,
    val bottom: Boolean?,
    val primaryLabel: String?,
    val secondaryLabel: String?,
    val back: (() -> Unit)?,
    val bigSpinner: Boolean?,
    val primaryAction: (() -> Unit)?,
    val secondaryAction: (() -> Unit)?
)
