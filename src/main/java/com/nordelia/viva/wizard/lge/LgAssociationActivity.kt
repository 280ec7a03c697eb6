/*
 * Runs the LG pairing wizard as a chain of LgStepFragment screens and passes the registration
 * module's callbacks on to the current fragment on the UI thread. performNext and onBackPressed
 * ask the current fragment which LGStep comes next, then show that step, finish the activity, or
 * do nothing on NO_STEP. AP list strings are published through a LiveData, which observer
 * fragments join when shown and leave when replaced. mFirstCall and currentAp are read-once,
 * because their getters clear the field. When the activity finishes without an editCommand, onStop
 * sends the bridge home and restores the main screen.
 */
package com.nordelia.viva.wizard.lge

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.devicesetup.DeviceSetup
import com.ralmerel.rmodule.controller.RegisterManager
import com.ralmerel.rmodule.iface.IRegisterListener
import com.nordelia.viva.BottomNavigationController
import com.nordelia.viva.MainActivity
import com.nordelia.viva.wizard.BaseStepActivity
import com.nordelia.viva.wizard.lge.fragment.LgIhdFragment
import com.nordelia.viva.wizard.lge.fragment.LgIntroFragment
import com.nordelia.viva.wizard.lge.fragment.LgRegistrationFragment
import com.nordelia.viva.wizard.lge.fragment.LgStepFragment
import com.nordelia.viva.wizard.lge.fragment.LgStepFragment.LGStep
import com.nordelia.viva.wizard.lge.fragment.LgStepFragment.LGStep.NO_STEP
import com.nordelia.viva.wizard.lge.fragment.LgWifiFragment

class LgAssociationActivity : BaseStepActivity<LgStepFragment, LgStepFragment.LGStep>(), IRegisterListener {

    /**
     * When set, finishing from the registration step sends this as an LG setup command, and onStop
     * skips the return to home.
     */
    internal var editCommand: String? = null
    var startWithLogin = false
    /**
     * Read-once flag: the getter returns the stored value and resets it to false. Only the first
     * read after onInitializeThinQCompleted sees true.
     */
    private var mFirstCall = false
        get() {
            val value = field
            field = false
            return value
        }
    private val installedDevicesIds = ArrayList<String>()

    /**
     * Keeps the latest AP list string so that an observer fragment attached later still receives
     * it.
     */
    private val apListLiveData = MutableLiveData<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no extras, startWithLogin stays false.
        intent.extras?.let {
            startWithLogin = it.getBoolean("LG_start_with_login", false)
        }

        // Registers this activity as the module's listener so the callbacks below reach it.
        RegisterManager.getInstance(this).setListenerRegisterClient(this)
     }

    internal fun isDeviceInstalled(id:String): Boolean  {
        // True only for an exact string match; an empty list always gives false.
        return if (!installedDevicesIds.isEmpty()) installedDevicesIds.find { it == id } != null
        else false
    }

    /**
     * back() picks the target step. SPECIAL finishes the activity only from the intro screen and
     * is ignored elsewhere. NO_STEP keeps the current screen, and any other step is handed to
     * showStep.
     */
    override fun onBackPressed() {
        val nextStep = currentFragment!!.back()
        when (nextStep) {
            LgStepFragment.LGStep.SPECIAL -> {
                if (currentFragment is LgIntroFragment) {
                    finish()
                }
            }
            LgStepFragment.LGStep.NO_STEP -> {
                return
            }
            else -> showStep(nextStep, true)
        }
    }

    override fun onStop() {
        if (isFinishing) {
            // let {} returns Unit, which is non-null, so the run block executes only when
            // editCommand is null.
            editCommand?.let {}
                ?: run{

                    val bridge = DeviceSetup.bridge

                    bridge.goToHome()

                    MainActivity.getInstance()?.let {
                        it.setControlsEnabled(true)
                        it.showForegroundInfo()
                    }

                    BottomNavigationController.getInstance().isVisible = true
                }
        }
        super.onStop()
    }

    override fun performNext() {
        when    {
            currentFragment is LgRegistrationFragment -> {
                // From the registration step, only SPECIAL moves on: it sends editCommand if set
                // and finishes. Any other result leaves the user on this step.
                when ((currentFragment as LgRegistrationFragment).next()) {
                    LgStepFragment.LGStep.SPECIAL -> {
                        editCommand?.let {
                            DeviceSetup.bridge.sendSetupCommand(DeviceSetup.DeviceSetupBridge.SetupType.LG, it)
                        }
                        finish()
                    }
                    else -> return
                }
            }
            currentFragment is LgWifiFragment -> {
                // Each read of emptyInstance builds a new AP, so this one is not shared. The wifi
                // fragment's next(ap) can set its fields, and the same object is then passed as
                // data to the next step.
                val ap = AP.emptyInstance
                val nextLGStep = currentFragment!!.next(ap)
                if (nextLGStep != NO_STEP) {
                    showStep(nextLGStep, ap)
                }
            }
            // The IHD step is the last one, so Next closes the wizard.
            currentFragment is LgIhdFragment -> {
                finish()
            }
            else -> {
                val nextStep = currentFragment!!.next()
                if (nextStep != NO_STEP) {
                    showStep(nextStep)
                }
            }
        }
    }

    /**
     * Replaces the list rather than merging, so ids missing from idList no longer count as
     * installed.
     */
    internal fun updateInstalledDevices(idList:List<String>) {
        installedDevicesIds.clear()
        installedDevicesIds.addAll(idList)
    }

    override fun showStep(step:LGStep, data:Any?, animate:Boolean) {
        // Detaches the outgoing fragment from the AP list before it is replaced. This runs even if
        // the new step yields no LgStepFragment, in which case nothing is replaced.
        when (currentFragment) {
            is LgStepFragment.ObserverLgStepFragment<*> -> apListLiveData.removeObserver(currentFragment as Observer<String>)
        }
        // A step whose instance is not an LgStepFragment leaves the current screen in place.
        val fragment = step.instance() as? LgStepFragment
        if (fragment != null) {
            replace(fragment, data)

            if (fragment is LgStepFragment.ObserverLgStepFragment<*>) {
                // Tied to the fragment's lifecycle, so LiveData hands it the latest AP list once
                // its view exists.
                apListLiveData.observe(fragment, fragment as Observer<String>)
            }
        }
    }

    override fun firstStep() {
        // The wizard always opens on the INTRO step.
        replace(LgStepFragment.LGStep.INTRO.instance() as LgStepFragment)
    }

    override fun onCheckApValidationCompleted() {
        // Callbacks are moved to the UI thread before they touch fragments. currentFragment may be
        // null, in which case the event is dropped.
        runOnUiThread {
            currentFragment?.onCheckApValidationCompleted()
        }
    }
    override fun onDeleteProductCompleted() {
        runOnUiThread {
            currentFragment?.onDeleteProductCompleted()
        }
    }
    override fun onErrorReceived(code: String?, message: String?, additional: String?) {
        runOnUiThread {
            currentFragment?.onErrorReceived(code, message, additional)
        }
    }
    override fun onGetApListCompleted(apList: String) {
        runOnUiThread {
            // The LiveData value is set before the direct call, so observer fragments receive the
            // list through both paths.
            apListLiveData.value = apList
            currentFragment?.onGetApListCompleted(apList)
        }
    }
    override fun onInitializeRegistrationCompleted() {
        runOnUiThread {
            currentFragment?.onInitializeRegistrationCompleted()
        }
    }
    override fun onInitializeThinQCompleted() {
        // Set on the calling thread before the UI post, so a getApList that follows sees the fresh
        // flag.
        mFirstCall = true

        runOnUiThread {
            currentFragment?.onInitializeThinQCompleted()
        }
    }
    override fun onLogReceived(log: String) {
        runOnUiThread {
            currentFragment?.onLogReceived(log)
        }
    }
    override fun onRegisterProductCompleted() {
        runOnUiThread {
            currentFragment?.onRegisterProductCompleted()
        }
    }
    override fun onRegistrationProceeded(maxStep: Int, currentStep: Int) {
        runOnUiThread {
            currentFragment?.onRegistrationProceeded(maxStep, currentStep)
        }
    }
    override fun onStopRegistrationCompleted(success: Boolean) {
        // Clears the flag so the next getApList passes true.
        mFirstCall = false

        runOnUiThread {
            currentFragment?.onStopRegistrationCompleted(success)
        }
    }

    /**
     * Read-once: the getter returns the stored AP and clears it, so a second read gives null.
     */
    var currentAp:String? = null
        get() {
            val ap = field
            field = null
            return ap
        }

    fun getApList() {
        // Passes the inverse of the read-once flag. After ThinQ init, the first call sends false
        // and later calls send true.
        RegisterManager.getInstance(this).getApList(!mFirstCall)
    }
}
