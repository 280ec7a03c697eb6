/*
 * Shared base for the steps of a device-association wizard: each subclass picks its next or
 * previous step by returning an LGStep value, and each LGStep entry that overrides instance()
 * builds its fragment through that class's newInstance(). Registration callbacks arrive through
 * IRegisterListener. Of the callbacks overridden here, only onErrorReceived does anything: it
 * turns an error code into a localized message and moves the step to FAILURE, or to UNEXPECTED for
 * one code. The title view and the access-point request both go through the host activity, so the
 * step expects to sit in LgAssociationActivity.
 */
package com.nordelia.viva.wizard.lge.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ralmerel.rmodule.iface.IRegisterListener
import com.nordelia.viva.R
import com.nordelia.viva.wizard.StepFragment
import com.nordelia.viva.wizard.lge.LgAssociationActivity

abstract class LgStepFragment : com.nordelia.viva.wizard.StepFragment(),
    IRegisterListener {

    /**
     * Each step carries the string resource of its title. NO_STEP and SPECIAL carry -1 and do not
     * override instance(), and SOFT_AP and CONNECT share one title.
     */
    enum class LGStep(val title: Int) : StepFragment.Step {
        NO_STEP(-1),
        SPECIAL(-1),
        INTRO(R.string.lgstep_title_intro) {
            override fun instance(): LgIntroFragment {
                return LgIntroFragment.newInstance()
            }
        },
        IHD(R.string.lgstep_title_ihd) {
            override fun instance(): LgIhdFragment {
                return LgIhdFragment.newInstance()
            }
        },
        LOGIN(R.string.lgstep_title_redirect) {
            override fun instance(): LgLoginFragment {
                return LgLoginFragment.newInstance()
            }
        },
        GUIDE(R.string.lgstep_title_guide) {
            override fun instance(): LgGuideFragment {
                return LgGuideFragment.newInstance()
            }
        },
        LOCATION(R.string.lgstep_location_title) {
            override fun instance(): LgLocationFragment {
                return LgLocationFragment.newInstance()
            }
        },
        SOFT_AP(R.string.lgstep_title_ap) {
            override fun instance(): LgAccessPointFragment {
                return LgAccessPointFragment.newInstance()
            }
        },
        CONNECT(R.string.lgstep_title_ap) {
            override fun instance(): LgConnectFragment {
                return LgConnectFragment.newInstance()
            }
        },
        WIFI(R.string.lgstep_title_wifi) {
            override fun instance(): LgWifiFragment {
                return LgWifiFragment.newInstance()
            }
        },
        REGISTER(R.string.lgstep_title_register) {
            override fun instance(): StepFragment {
                return LgRegistrationFragment.newInstance()
            }
        }
    }

    /**
     * Entry names match the error code strings passed to onErrorReceived, so LgError.valueOf(code)
     * finds the message. S_XXXX covers any code starting with "S_" that has no entry of its own.
     */
    enum class LgError(val errorMessage: Int) {
        A_0001(R.string.lgstep_error_a0001),
        A_0002(R.string.lgstep_error_a0002),
        A_0003(R.string.lgstep_error_a0003),
        A_0004(R.string.lgstep_error_a0004),
        A_0005(R.string.lgstep_error_a0005),
        A_0006(R.string.lgstep_error_a0006),
        A_0007(R.string.lgstep_error_a0007),
        A_0008(R.string.lgstep_error_a0008),
        A_0009(R.string.lgstep_error_a0009),
        A_0010(R.string.lgstep_error_a0010),
        A_0011(R.string.lgstep_error_a0011),
        A_0015(R.string.lgstep_error_a0015),
        S_XXXX(R.string.lgstep_error_sxxx)
    }

    /**
     * Both return LGStep rather than the wider step type, so callers get entries of the enum
     * above.
     */
    abstract override fun back(): LGStep

    abstract override fun next(data: Any?): LGStep

    /** The step's own back and next, which its back() and next() hand on to; by default the wizard ends. */
    open fun backStep(): LGStep = quit()
    open fun nextStep(input: Any?): LGStep = quit()
    /**
     * Unless overridden, backLg and nextLg fall through to backStep and nextStep, and from there
     * to quit().
     */
    open fun backLg(): LGStep = backStep()
    open fun nextLg(response: Any?): LGStep = nextStep(response)

    /**
     * Forwards the request to the host activity and returns nothing. Outside
     * LgAssociationActivity, or when detached, it does nothing.
     */
    fun getApList() {
        activity?.let {
            if (it is LgAssociationActivity) {
                it.getApList()
            }
        }
    }

    /**
     * The step's timer is snoozed first. After that the method acts only while isCallbackRequired
     * is true, so a step that has cleared that flag ignores late errors.
     */
    override fun onErrorReceived(appType: String?, code: String?, data: String?) {
        snoozeTimer()
        if (isCallbackRequired) {
            // This stays the generic failure text when code is null or is neither an LgError name
            // nor an "S_" code.
            var errorMessage: String = getString(R.string.step_generic_failure)
            if (code != null) {
                try {
                    val position = LgError.valueOf(code)
                    // In the access-point or registration step, A_0015 is not shown as a failure.
                    // The data string is stored as the activity's currentAp and the step goes to
                    // UNEXPECTED instead.
                    if (position == LgError.A_0015) {
                        if (this is LgAccessPointFragment || this is LgRegistrationFragment) {
                            (activity as? LgAssociationActivity)?.currentAp = data
                            transition(State.UNEXPECTED)
                            return
                        }
                    }

                    val lgErrorPosition: Int = LgError.valueOf(code).errorMessage
                    errorMessage = getString(lgErrorPosition)

                } catch (e: Exception) {
                    if (code.startsWith("S_")) {
                        val lgErrorPosition: Int = LgError.S_XXXX.errorMessage
                        errorMessage = getString(lgErrorPosition)
                    }
                }
            }
            // Every error that gets this far ends here, with a fixed title and the chosen message.
            transition(State.FAILURE, getString(R.string.lgstep_register_failed), errorMessage)
        }
    }

    /**
     * The remaining callbacks do nothing by default, so each step overrides only the ones it uses.
     */
    override fun onGetApListCompleted(response: String?) {}
    override fun onRegistrationProceeded(maxStep: Int, currentStep: Int) {}
    override fun onLogReceived(log: String?) {}
    override fun onStopRegistrationCompleted(res: Boolean) {}
    override fun onInitializeRegistrationCompleted() {}
    override fun onRegisterProductCompleted() {}
    override fun onDeleteProductCompleted() {}
    override fun onInitializeThinQCompleted() {}
    override fun onCheckApValidationCompleted() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title view is looked up in the host activity's layout rather than in the fragment's
        // own view.
        tvTitle = (activity as LgAssociationActivity?)?.findViewById<TextView>(R.id.tvTitle)
    }

    /**
     * For steps that also observe a value; the type argument is what the observed data delivers to
     * onChanged.
     */
    abstract class ObserverLgStepFragment<T> : LgStepFragment(),
        Observer<T> {

        abstract override fun onChanged(t: T)
    }

    /**
     * Leaving while LOADING resets the step to INIT if callbacks are still wanted. In every state
     * the result is NO_STEP, so quitting from here never moves to another step.
     */
    override fun quit(): LGStep {
        when (currentState) {
            State.LOADING -> {
                if (isCallbackRequired) {
                    transition(State.INIT)
                }
                return LGStep.NO_STEP
            }
            else -> {}
        }
        return LGStep.NO_STEP
    }

    /**
     * By default a retry stays on the current step and changes no state.
     */
    override fun retry(): LGStep {
        return LGStep.NO_STEP
    }
}
