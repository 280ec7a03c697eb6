/*
 * Opens the alarm drawer only when AlarmState's init status is valid; otherwise it shows a
 * refreshing toast and reports failure. The fragment implements SecurityView, and most of those
 * callbacks forward to the listener returned by getListener(), doing nothing when it is null.
 * Show, hide and back set AlarmState.loading before they notify the listener. One AlarmAdapter
 * lives as long as the fragment and is attached to the grid in onViewCreated and again in
 * onShowConstraints.
 */
package com.nordelia.viva.security

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.ui.BottomDrawerFragment

import com.nordelia.viva.BottomNavigationController
import com.nordelia.viva.DeviceActions
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R

import androidx.transition.Transition as ViewTransition

/**
 * Bottom drawer listing alarms. It registers itself and its adapter with AlarmState on
 * construction, so both get updates before any view exists, and takes both off at destroy.
 */
class SecurityDrawerFragment : BottomDrawerFragment(), SecurityView {
    /**
     * This field must stay above the init block, because Kotlin runs property initializers and
     * init blocks in source order, so registering first would add a null adapter.
     */
    private val adapter = AlarmAdapter(this)
    init {
        AlarmState.getInstance().run {
            addListener(this@SecurityDrawerFragment)
            addListener(adapter)
        }
    }

    override fun onShowConstraints(layout: ConstraintLayout, set: ConstraintSet) {
        super.onShowConstraints(layout, set)
        // Reattaches the same adapter each time the drawer is shown; requireView throws if the
        // view doesn't exist yet.
        requireView().findViewById<RecyclerView>(R.id.alarmGrid).adapter = adapter
    }

    override fun open(args: Bundle, listener: DeviceActions): Boolean {
        // Both conditions must hold. An invalid status skips super.open entirely, and a valid
        // status whose super.open returns false also ends in the toast and a false result.
        AlarmState.getInstance().initStatus.isValid().takeIf {
            it && super.open(args, listener)
        } ?: run {
            MainActivity.getInstance().run {
                showRefreshingToast(this)
            }

            return false
        }

        return true
    }

    companion object {
    }

    override fun onInit() {
        getListener()?.setAuthType(AlarmState.getInstance().initStatus)
    }

    override fun onRetry() {
    }

    override fun onPurchase() {
        getListener()?.onRetry()
    }

    override fun onActivate() {
        getListener()?.onClose()
    }

    override fun onDismiss() {

    }

    override fun onRefresh() {

    }

    /**
     * Show, hide and back each set AlarmState.loading to true before making their own listener
     * call.
     */
    override fun showContent() {
        AlarmState.getInstance().run {
            loading = true
            getListener()?.onConnect()
        }
    }

    override fun hideContent() {
        AlarmState.getInstance().run {
            loading = true
            getListener()?.onDisconnect()
        }
    }


    override fun onBack() {
        AlarmState.getInstance().run {
            loading = true
            getListener()?.onPause2()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_security_drawer, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.alarmGrid).adapter = adapter
        // With no item animator, list changes redraw in place without animations.
        view.findViewById<RecyclerView>(R.id.alarmGrid).itemAnimator = null
        view.findViewById<RecyclerView>(R.id.alarmGrid).addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                // The margins are converted from dp to pixels: at density 2.0, left and right
                // become 24px and bottom 16px, and no top offset is added.
                val density = resources.displayMetrics.density
                outRect.left  = (12f*density).toInt()
                outRect.right = outRect.left
                outRect.bottom = (8f*density).toInt()
            }
        })
    }

    /**
     * True shows the breached headline in the breached color, and false shows the normal title and
     * color. Without a context the color is left unchanged, but the text is still set.
     */
    override fun setLoadingVisible(loading: Boolean) {
        view?.findViewById<TextView>(R.id.securityState)?.apply {
            text = getString(when {
                loading -> {
                    this@SecurityDrawerFragment.context?.let {
                        setTextColor(ContextCompat.getColor(it, R.color.alarmBreached))
                    }
                    R.string.security_alarm_breached
                }

                else -> {
                    this@SecurityDrawerFragment.context?.let {
                        setTextColor(ContextCompat.getColor(it, R.color.securityHeadlineText))
                    }
                    R.string.security_title
                }
            })
        }
    }

    /**
     * This callback, setAlarmEnabled and showMessage pass their arguments straight to listener
     * actions.
     */
    override fun showDialog(lockId: String, isLock: Boolean) {
        getListener()?.setLockState(lockId, isLock)
    }

    override fun setAlarmEnabled(b: Boolean) {
        getListener()?.setEnabled2(b)
    }

    override fun onLoading() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Listeners come off in onDestroy rather than onDestroyView, matching registration at
     * construction, so the adapter keeps getting updates while the view is rebuilt.
     */
    override fun onDestroy() {
        AlarmState.getInstance().run {
            removeListener(this@SecurityDrawerFragment)
            removeListener(adapter)
        }
        super.onDestroy()
    }

    override fun addShowListener(transition: ViewTransition) {
        transition.addListener(object : BottomDrawerFragment.TransitionAdapter() {
            // When the show transition ends, the bottom navigation is made visible and the drawer
            // view is hidden.
            override fun onTransitionEnd(transition: ViewTransition) {
                super.onTransitionEnd(transition)
                BottomNavigationController.getInstance().setVisible2(true)
                getDrawerView()?.hide()
            }

            override fun onTransitionStart(transition: ViewTransition) {
                super.onTransitionStart(transition)
            }
        })
    }

    override fun showMessage(lockId: String) {
        getListener()?.lockDevice(lockId)
    }
}
