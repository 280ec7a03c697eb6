/*
 * Serves as the base for every camera wizard step: it binds tvTitle to the host activity's title
 * view and supplies default quit and retry that never navigate. It leaves back and next abstract,
 * with backStep and nextStep as overridable hooks. The nested IPCStep enum pairs each step with
 * its title string resource and a factory for its fragment, and the steps return these values to
 * tell the wizard where to go.
 */
package com.nordelia.viva.wizard.ipcamera.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.nordelia.viva.R
import com.nordelia.viva.wizard.StepFragment
import com.nordelia.viva.wizard.ipcamera.IPCAssociationActivity

abstract class IPCStepFragment : StepFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if the host is a different activity type. A null activity only leaves
        // tvTitle null, which the subclasses handle with ?.
        tvTitle = (activity as IPCAssociationActivity?)?.findViewById<TextView>(R.id.tvTitle)
    }

    /**
     * Only a LOADING step that is still waiting for a result is reset to INIT. Every branch
     * returns NO_STEP, so quitting never moves the wizard.
     */
    override fun quit(): IPCStep = when (currentState) {
        State.LOADING -> {
            if (isCallbackRequired) {
                transition(State.INIT)
            }
            IPCStep.NO_STEP
        }
        else -> IPCStep.NO_STEP
    }

    override fun retry(): IPCStep {
        return IPCStep.NO_STEP
    }

    abstract override fun back(): IPCStep

    abstract override fun next(value: Any?): IPCStep

    /**
     * By default backStep calls back(), while the shown subclasses make back() call backStep(). A
     * subclass must override at least one of the pair with real logic, or the two recurse without
     * end; nextStep and next follow the same rule.
     */
    open fun backStep(): IPCStep = back()

    open fun nextStep(params: Any?): IPCStep = next(params)

    /**
     * title holds a string resource id. NO_STEP and SPECIAL use -1 and override no instance()
     * here, so they act as markers rather than screens.
     */
    enum class IPCStep(val title:Int) : Step {
        NO_STEP(-1),
        SPECIAL(-1),
        WARNING(R.string.ipcstep_title_warning) {
            override fun instance(): IPCWarningFragment {
                return IPCWarningFragment.newInstance()
            }
        },
        INTRO(R.string.ipcstep_title_intro) {
            override fun instance(): IPCIntroFragment {
                return IPCIntroFragment.newInstance()
            }
        },
        IHD(R.string.ipcstep_ihd_title) {
            override fun instance(): IPCIhdFragment {
                return IPCIhdFragment.newInstance()
            }
        },
        LOGIN(R.string.ipcstep_title_login) {
            override fun instance(): IPCLoginFragment {
                return IPCLoginFragment.newInstance()
            }
        },
        POWER(R.string.ipcstep_power_title) {
            override fun instance(): IPCPowerFragment {
                return IPCPowerFragment.newInstance()
            }
        },
        CONNECT(R.string.ipcstep_title_connect) {
            override fun instance(): IPCConnectFragment {
                return IPCConnectFragment.newInstance()
            }
        },
        WIFI(R.string.lgstep_title_wifi){
              override fun instance(): IPCWifiFragment {
                  return IPCWifiFragment.newInstance()
              }
        },
        REGISTER(R.string.lgstep_title_register){
            override fun instance(): StepFragment {
                return IPCRegistrationFragment.newInstance()
            }
        };
    }
}
