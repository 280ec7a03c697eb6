/*
 * Runs a step-by-step wizard that associates a camera, swapping step fragments as the user goes
 * back or forward. Each step fragment's back() or next() returns the step to show next: NO_STEP
 * keeps the current screen, SPECIAL either closes the wizard or completes setup, and any other
 * step is passed to showStep. The login, connect and Wi-Fi steps fill one shared BindConfig, which
 * is handed on only with the REGISTER step. The activity registers with the repository on resume
 * and unregisters on pause.
 */
package com.nordelia.viva.wizard.ipcamera

import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Base64
import android.widget.ImageView
import com.google.gson.Gson
import com.garnorex.ipcsdk.BindConfig
import com.nordelia.viva.BottomNavigationController
import com.nordelia.viva.MainActivity
import com.nordelia.viva.ipc.CameraObject
import com.nordelia.viva.ipc.IPCRepository
import com.nordelia.viva.wizard.BaseStepActivity
import com.nordelia.viva.wizard.ipcamera.fragment.IPCConnectFragment
import com.nordelia.viva.wizard.ipcamera.fragment.IPCIntroFragment
import com.nordelia.viva.wizard.ipcamera.fragment.IPCLoginFragment
import com.nordelia.viva.wizard.ipcamera.fragment.IPCRegistrationFragment
import com.nordelia.viva.wizard.ipcamera.fragment.IPCStepFragment
import com.nordelia.viva.wizard.ipcamera.fragment.IPCWarningFragment
import com.nordelia.viva.wizard.ipcamera.fragment.IPCWifiFragment
import app.devicesetup.DeviceSetup
import java.io.IOException

class IPCAssociationActivity : BaseStepActivity<IPCStepFragment, IPCStepFragment.IPCStep>() {

    val repo = IPCRepository.instance()
    var cameraObject: CameraObject? = null
    var bindingPerformed = false
    private val bindConfig: BindConfig = BindConfig()
    override fun firstStep() {
        // Devices below API 23 start on the warning screen instead of the intro.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            replace(IPCWarningFragment.newInstance())
        } else {
            replace(IPCIntroFragment.newInstance())
        }
    }

    override fun onBackPressed() {
        val fragment = getCurrentFragment()!!
        val step = fragment.back()
        when (step) {
            IPCStepFragment.IPCStep.NO_STEP -> {
            }
            // SPECIAL from back() closes the wizard only when the intro or warning screen is
            // showing; on any other screen it does nothing.
            IPCStepFragment.IPCStep.SPECIAL -> {
                if (shouldExit()) {
                    finish()
                }
            }
            else -> {
                showStep(step, null, true)
            }
        }
    }

    override fun onPause() {
        IPCRepository.instance().unregisterActivity(this)
        super.onPause()
    }

    override fun onResume() {
        IPCRepository.instance().registerActivity(this)
        IPCRepository.instance().delayDeinitialize()
        super.onResume()
    }

    override fun onStop() {
        // This runs only when the activity is really finishing, so stops caused by backgrounding
        // leave the repository initialized.
        if (isFinishing) {
            IPCRepository.instance().deinit(bindConfig.userId)
            // When no camera object was produced, control goes back to the home screen and the
            // main controls and bottom navigation are turned back on.
            if (cameraObject==null) {
                val activity = MainActivity.getInstance2()
                DeviceSetup.bridge.goToHome()
                activity.setControlsEnabled(true)
                BottomNavigationController.getInstance().isVisible = true
            }
        }
        super.onStop()
    }

    private fun shouldExit(): Boolean {
        return when (getCurrentFragment()) {
            is IPCIntroFragment -> true
            is IPCWarningFragment -> true
            else -> false
        }
    }

    override fun performNext() {
        val fragment = getCurrentFragment()
        if (fragment is IPCRegistrationFragment) {
            val step = getCurrentFragment()!!.next()
            when (step) {
                IPCStepFragment.IPCStep.NO_STEP -> {
                }
                IPCStepFragment.IPCStep.SPECIAL -> {
                    // Setup completes by turning the camera object into JSON, Base64-encoding it
                    // with default flags, sending it as an IPC setup command and then closing the
                    // wizard.
                    val deviceString = Gson().toJson(cameraObject)
                    val ipcEventData = String(Base64.encode(deviceString.toByteArray(), Base64.DEFAULT))
                    DeviceSetup.bridge.sendSetupCommand(DeviceSetup.DeviceSetupBridge.SetupType.IPC, ipcEventData)
                    finish()
                }
                else -> {
                    showStep(step)
                }
            }
        } else if (fragment is IPCLoginFragment || fragment is IPCConnectFragment || fragment is IPCWifiFragment) {
            // These three steps get the shared bindConfig so they can fill it in; it is passed on
            // only when the result is REGISTER.
            val step = getCurrentFragment()!!.next(bindConfig)
            when (step) {
                IPCStepFragment.IPCStep.NO_STEP -> {
                }
                IPCStepFragment.IPCStep.REGISTER -> {
                    showStep(step, bindConfig)
                }
                else -> {
                    showStep(step)
                }
            }
        } else {
            val step = getCurrentFragment()!!.next()
            when (step) {
                IPCStepFragment.IPCStep.NO_STEP -> {
                }
                else -> {
                    showStep(step)
                }
            }
        }
    }
}

/**
 * Decodes an image from the context's assets and sets it on the view; an IOException is printed,
 * not thrown, and the current drawable stays in place.
 */
inline fun ImageView.setImageFromAssets(fileName: String) {
    try {
        val inputStream = context?.assets?.open(fileName)
        setImageDrawable(Drawable.createFromStream(inputStream, null))
        inputStream?.close()
    } catch (e: IOException) {
        e.printStackTrace()
    }
}
