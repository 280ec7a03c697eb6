package com.nordelia.viva.auth

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import backend.RunningApp
import backend.RunningApp.texts
import backend.RunningApp.waitFor
import backend.VivaBackend
import com.nordelia.viva.R
import com.nordelia.viva.auth.ui.AuthenticationActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Password re-confirmation from the running app, started as the critical-alarm dialog starts it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthenticationActivityTest {
    private lateinit var backend: VivaBackend

    @Before
    fun start() {
        backend = VivaBackend().start()
        backend.passwords["ann@example.test"] = "s3cret!"
        RunningApp.start(backend).saveToken(backend.issueToken("ann@example.test"))
    }

    @After
    fun stop() = backend.stop()

    private fun confirm(password: String): AuthenticationActivity {
        val intent = Intent().putExtra("authCode", 1201)
        val activity = Robolectric.buildActivity(AuthenticationActivity::class.java, intent).setup().get()
        val views = activity.findViewById<View>(android.R.id.content).touchables
        views.filterIsInstance<EditText>().first().setText(password)
        views.filterIsInstance<Button>().first().performClick()
        return activity
    }

    @Test
    fun theRightPasswordReturnsTheCallersCode() {
        val activity = confirm("s3cret!")
        waitFor { activity.isFinishing }
        assertEquals(1201, shadowOf(activity).resultCode)
    }

    @Test
    fun aWrongOrEmptyPasswordIsShownAndTheScreenStays() {
        val activity = confirm("wrong")
        waitFor { ShadowDialog.getLatestDialog()?.let { texts(it.window!!.decorView) }
            ?.contains(activity.getString(R.string.password_authentication_wrong_password)) == true }
        assertFalse(activity.isFinishing)
        val empty = confirm("")
        waitFor { texts(ShadowDialog.getLatestDialog().window!!.decorView)
            .contains(empty.getString(R.string.password_authentication_empty_password)) }
    }
}
