/*
 * Keeps one shared record of the security and insurance state (alarm mode, arm status, locks,
 * insurance user info, wallet and token) and pushes each change to the registered SecurityView
 * listeners. observeAlarmState starts a load. It reads the alarm mode from the web layer, then
 * fetches the arm status, the locks and the insurance user in parallel; the user comes from the
 * web layer or, failing that, from NeosuranceRepository, and the wallet is fetched after it. A
 * two-party CyclicBarrier joins the arm-status branch and the user/wallet branch. Only when both
 * arrive does it clear loading and set initStatus, and most setters stay silent toward listeners
 * until initStatus leaves UNINIT. The companion reset clears everything under the same monitor the
 * barrier action locks.
 */
package com.nordelia.viva.security

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.nordelia.viva.BottomNavigationController
import com.nordelia.viva.MainActivity
import com.nordelia.viva.events.EventLogPOJO
import com.nordelia.viva.events.EventLogState
import com.nordelia.viva.models.Lock
import com.nordelia.viva.security.repository.Activation
import com.nordelia.viva.security.repository.NeosuranceRepository
import com.nordelia.viva.security.repository.NsrUserInfoBody
import com.nordelia.viva.security.repository.Wallet
import java.io.StringReader
import java.io.UnsupportedEncodingException
import java.util.Date
import java.util.concurrent.CyclicBarrier
import app.util.AppCoroutines
import app.util.JsonUtils
import app.util.AppUtils as VivaUtils

/**
 * The constructor is private, so the single instance is reached through the companion accessors
 * and shared by every screen that registers as a listener.
 */
class AlarmState private constructor() {
    private var wallet: Wallet? = null
    private var nsrUserInfo: NsrUserInfoBody? = null
    private var token: String? = null
    /**
     * Iterated by every notifying setter below; addListener keeps entries unique, so each listener
     * is called once per change.
     */
    private val listeners = ArrayList<SecurityView>()
    var balance = 0
        set(value) {
            // The equality check means re-assigning the same balance, as refreshWallet does,
            // triggers no onRefresh.
            if (field == value) return
            field = value
            if (initStatus == AlarmMode.UNINIT) return
            for (l in listeners) {
                l?.onRefresh()
            }
        }
    var isInsuranceEnabled = false
        set(value) {
            if (field == value) return
            field = value
            // Changes made while loading is true are stored but not announced, and this setter
            // does not announce them later when loading ends.
            if (initStatus == AlarmMode.UNINIT || loading) return
            for (l in listeners) {
                l?.setAlarmEnabled(value)
            }
        }
    private var barrier: CyclicBarrier? = null
    var loading = false
        set(value) {
            if (value == field) return
            // While a barrier exists, a request to clear loading is ignored. Only the barrier
            // action, which nulls barrier first, or the companion reset can end a load in
            // progress.
            if (!value && barrier != null) return
            field = value
            if (value) {
                for (l in listeners) {
                    l?.onLoading()
                }
            } else {
                for (l in listeners) {
                    l?.onDismiss()
                }
            }
        }

    var alarmStatus = AlarmState2.UNINIT
        set(value) {
            if (field == value) return
            field = value
            // For example, a switch from DISARMED to ARMED before initStatus is set calls no
            // hideContent. Listeners read the value after onInit instead.
            if (initStatus == AlarmMode.UNINIT) return
            for (l in listeners) {
                when (value) {
                    AlarmState2.UNINIT -> Unit
                    AlarmState2.ARMED -> l?.hideContent()
                    AlarmState2.DISARMED -> l?.showContent()
                    AlarmState2.PARTIALLY_ARMED -> l?.onBack()
                }
            }
        }
        get() {
            return field
        }

    var alarmActive = false
        set(value) {
            if (field == value) return
            field = value
            if (initStatus == AlarmMode.UNINIT) return
            for (l in listeners) {
                l?.setLoadingVisible(value)
            }
        }
        get() {
            return field
        }

    var initStatus = AlarmMode.UNINIT
        set(status) {
            // A mode other than UNINIT is refused until an arm status is known. The barrier action
            // relies on the arm-status branch having set alarmStatus before it awaited.
            if (status != AlarmMode.UNINIT && alarmStatus == AlarmState2.UNINIT) return
            field = status
            if (status == AlarmMode.UNINIT) return
            for (l in listeners) {
                l?.onInit()
            }
        }
        get() {
            return field
        }

    var activationState = SubscriptionState.UNINIT
        set(status) {
            if (field == status) return
            field = status
            if (initStatus == AlarmMode.UNINIT) return
            for (l in listeners) {
                l?.onRefresh()
            }
        }

    var locks = ArrayList<Lock>()
        set(newLocks) {
            field = newLocks
            // There is no equality check here, so every assignment, including an empty list after
            // a failed parse, sends onRetry once initStatus.isValid() holds.
            if (!initStatus.isValid()) return
            for (l in listeners) {
                l?.onRetry()
            }
        }

    /**
     * Falls back to the previous nsrUserInfo when the repository call throws, so a failed refresh
     * keeps the old user rather than clearing it.
     */
    private suspend fun updateUserInfo(context: Context, onComplete: (() -> Unit)?) {
        logging.Logger2.d().e("AlarmState:: get Nsr info from native server call")
        var newNsrUserInfo: NsrUserInfoBody? = null
        try {
            newNsrUserInfo =
                NeosuranceRepository().getUserInfo(context)
        } catch (e: Exception) {
            e.printStackTrace()
            newNsrUserInfo = nsrUserInfo
        }
        nsrUserInfo = newNsrUserInfo
        if (onComplete != null) {
            onComplete()
        } else {
            // Without a continuation, the cached wallet is re-applied so isInsuranceEnabled
            // follows the newly loaded user.
            wallet?.let { applyWallet(it) }
        }
    }

    private fun applyWallet(newWallet: Wallet) {
        // Balance is set before the wallet and insurance flag, so an onRefresh raised here still
        // sees the previous wallet. A missing user info counts as insurance disabled.
        balance = newWallet.balance.toInt()
        wallet = newWallet
        isInsuranceEnabled = nsrUserInfo?.insuranceEnabled ?: false
        EventLogState.instance().onWalletUpdated(MainActivity.getInstance())
    }

    fun addListener(l: SecurityView) {
        if (!listeners.contains(l)) {
            listeners.add(l)
        }
    }

    fun removeListener(l: SecurityView) {
        listeners.remove(l)
    }

    fun hasWallet(): Boolean {
        return wallet != null
    }

    fun getAlarmMinutes(): Int {
        // This is integer division, so a balance of 150 gives 2 and any balance below 60 gives 0.
        return balance / 60
    }

    val homixUid: String?
        get() = nsrUserInfo?.homixUid

    /** The insurance's user, whom the portal's onboarding takes. */
    val userInfo: NsrUserInfoBody?
        get() = nsrUserInfo

    /**
     * The web value is ignored while a barrier exists, so a second notification during a load does
     * not start another one.
     */
    fun observeAlarmState(context: Context) {
        MainActivity.getInstance()?.requestWebValue { data ->
            if (barrier != null) {
                return@requestWebValue
            }
            val tmpInitStatus = when (JsonUtils.readString(data)) {
                AlarmMode.ALARM.command -> AlarmMode.ALARM
                AlarmMode.ALARM_WITH_PARTIAL.command -> AlarmMode.ALARM_WITH_PARTIAL
                AlarmMode.NO_ALARM.command -> AlarmMode.NO_ALARM
                else -> AlarmMode.UNINIT
            }
            // An unrecognised mode string resets initStatus and starts no fetches.
            if (tmpInitStatus == AlarmMode.UNINIT) {
                initStatus = AlarmMode.UNINIT
                return@requestWebValue
            }
            VivaUtils.setBoolPref(MainActivity.getInstance(), "security_alarm_present", tmpInitStatus != AlarmMode.NO_ALARM)
            BottomNavigationController.getInstance().showSecurityItem(tmpInitStatus != AlarmMode.NO_ALARM, context)
            // The two parties are the arm-status callback below and the user/wallet branch. The
            // action runs on whichever thread arrives last, locks this instance like the companion
            // reset does, and skips everything if reset already dropped the barrier. It nulls
            // barrier before clearing loading because the loading setter refuses false while a
            // barrier exists.
            barrier = CyclicBarrier(2) {
                synchronized(this) {
                    if (barrier != null) {
                        barrier = null
                        loading = false
                        initStatus = tmpInitStatus
                    }
                }
            }
            // The value arrives JSON-quoted, so "\"arm\"" maps to ARMED, "\"disarm\"" to DISARMED,
            // and any other text to PARTIALLY_ARMED.
            SecurityCommunicator.getAlarmStatus { value ->
                alarmStatus =
                    if (TextUtils.equals(value, "\"arm\"")) AlarmState2.ARMED
                    else if (TextUtils.equals(value, "\"disarm\"")) AlarmState2.DISARMED
                    else AlarmState2.PARTIALLY_ARMED
                // CyclicBarrier.await blocks until the other party arrives, so it runs on its own
                // thread. runCatching swallows the BrokenBarrierException raised when reset breaks
                // the barrier.
                Thread {
                    runCatching { barrier?.await() }
                }.start()
            }
            fetchLocks()
            // With reload false, this call's user/wallet branch reaches the barrier exactly once,
            // through either the empty-answer path or the finally block of getWalletAndUpdate.
            refreshAlarmState(context, false)
        }
    }

    @Throws(UnsupportedEncodingException::class)
    fun getToken(): String {
        // A missing token is passed to encodeUrlComponent as an empty string rather than failing.
        return (token ?: "").encodeUrlComponent()
    }

    fun fetchLocks() {
        MainActivity.getInstance()?.requestWebValueAlt { value ->
            try {
                // The element type is nullable so that null entries parse, and they are filtered
                // out below. A null parse result gives an empty list.
                val types = object : TypeToken<ArrayList<Lock?>>() {}
                val newLocks = JsonUtils.fromJson(value, types)
                locks = if (newLocks != null)
                    ArrayList(newLocks.filterNotNull())
                else ArrayList<Lock>()
                VivaUtils.setBoolPref(MainActivity.getInstance(), "security_locks_present",  newLocks?.isNotEmpty() ?: false)
            } catch (e: Exception) {
                e.printStackTrace()
                locks = ArrayList<Lock>()
            }
        }
    }

    fun refreshWallet() {
        // This re-applies the cached wallet so balance and insurance flag are recomputed against
        // the current nsrUserInfo.
        if (wallet != null) {
            applyWallet(wallet!!)
        }
    }

    fun reset() {
        // This only drops initStatus, which the setter always accepts without notifying. The
        // companion reset clears the rest.
        initStatus = AlarmMode.UNINIT
    }

    fun refreshAlarmState(context: Context, reload: Boolean) {
        MainActivity.getInstance()?.requestWebCallback { arg ->

            if (arg == null || arg == "null" || arg.isEmpty()) {
                if (!reload) {
                    activationState = SubscriptionState.UNINIT
                    Thread {
                        runCatching { barrier?.await() }
                    }.start()
                }
                return@requestWebCallback
            }
            val reader = com.google.gson.stream.JsonReader(StringReader(arg))

            // The answer is a JSON string literal whose content is itself the user JSON. Lenient
            // mode plus nextString unwraps that outer string before Gson parses it.
            reader.isLenient = true
            try {
                val jsonObj = reader.nextString()

                if (!reload && jsonObj != null && jsonObj.isNotEmpty()) {
                    nsrUserInfo = Gson().fromJson(jsonObj, NsrUserInfoBody::class.java)

                    logging.Logger2.d().e("AlarmState:: get Nsr info from web")
                    if (!reload) {
                        getWalletAndUpdate(context)
                    } else {
                        refreshWallet()
                        loading = false
                    }
                } else {
                    // An empty inner string, or reload being true, sends the lookup to the native
                    // repository.
                    updateNsrUserFromNative(context, reload)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                updateNsrUserFromNative(context, reload)
            }
        } ?: updateNsrUserFromNative(context, reload)
    }

    private fun updateNsrUserFromNative(
        context: Context,
        reload: Boolean
    ) {
        AppCoroutines.launch {
            updateUserInfo(context) {
                // A first load goes on to fetch the wallet. A reload only re-applies the cached
                // wallet and ends loading, which the setter permits only when no barrier is
                // pending.
                if (!reload) {
                    getWalletAndUpdate(context)
                } else {
                    refreshWallet()
                    loading = false
                }
            }
        }
    }

    private fun getWalletAndUpdate(context: Context) {
        AppCoroutines.launch {
            try {
                // A missing user is turned into an exception so that it follows the same PURCHASE
                // path as a failed wallet request.
                val info = nsrUserInfo ?: throw Exception()

                val walletResponse =
                    NeosuranceRepository().wallet(
                        context,
                        info.email,
                        info.homixUid
                    )

                activationState = SubscriptionState.ACTIVE
                token = walletResponse.token
                applyWallet(walletResponse.wallet.wallet)
            } catch (e: Exception) {
                e.printStackTrace()
                token = null
                activationState = SubscriptionState.PURCHASE
            } finally {
                // This runs on success and failure alike, so a first load always reaches the
                // barrier. With no barrier, the safe call does nothing.
                Thread {
                    runCatching { barrier?.await() }
                }.start()
            }
        }
    }



    fun getActivationAt(time: Date?): Activation? {
        val activations = wallet?.activations ?: return null
        if (time == null) {
            try {
                activations[0].uid.encodeUrlComponent()
            } catch (e: Exception) {
                return null
            }
            return null
        } else {
            // Returns the first activation whose window strictly contains the time, with the
            // stored times read as epoch milliseconds. A time equal to either bound matches
            // nothing.
            for (a in activations) {
                val ts = Date(a.activationTime.toLong())
                val te = Date(a.deactivationTime.toLong())
                if (time.after(ts) && time.before(te)) {
                    return a
                }
            }
            return null
        }
    }

    fun getEventLogs() : ArrayList<EventLogPOJO> {

        // No entries exist before the activation state is known, even if a wallet is cached.
        if (activationState == SubscriptionState.UNINIT) return ArrayList()

        val list = ArrayList<EventLogPOJO>()

        // now
        wallet?.currentActivation?.let {
            list.add(EventLogPOJO("${it.uid}_on", it.activationTime,"NS", "log.event.ns_activate", "", "", ""))
        }

        wallet?.activations?.forEach {
            // Zero-length activations are skipped. Each remaining one yields an "_on" entry
            // carrying its uid and claimed flag, plus an "_off" entry at its deactivation time.
            if (it.activationTime == it.deactivationTime) return@forEach
            val claimed  = if (it.parameters?.claimed == true) "true" else "false"
            list.add(EventLogPOJO("${it.uid}_on", it.activationTime,"NS", "log.event.ns_activate", "", it.uid, claimed))
            list.add(EventLogPOJO("${it.uid}_off", it.deactivationTime,"NS", "log.event.ns_deactivate", "", "", ""))
        }
        return list
    }

    fun clearListeners() {
        listeners.clear()
    }

    companion object {
        /**
         * This is created on first access through instance2 and reused afterwards.
         */
        private lateinit var me: AlarmState

        val instance2: AlarmState
            get() {
                if (!::me.isInitialized)
                    me = AlarmState()
                return me
            }

        /** instance2 under the names that callers use. */
        @JvmStatic
        fun getInstance() = instance2
        val instance: AlarmState @JvmName("instance") get() = instance2

        fun reset() {
            if (::me.isInitialized) {
                // The order matters here. initStatus goes to UNINIT first so the following setters
                // stay silent toward listeners. The barrier is broken, which releases any waiting
                // threads, and nulled before loading is cleared, because the loading setter
                // refuses false while a barrier exists. locks is cleared in place, so no onRetry
                // is sent.
                synchronized(me) {
                    me.initStatus = AlarmMode.UNINIT
                    me.barrier?.reset()
                    me.barrier = null
                    me.alarmStatus = AlarmState2.UNINIT
                    me.alarmActive = false
                    me.activationState = SubscriptionState.UNINIT
                    me.wallet = null
                    me.nsrUserInfo = null
                    me.token = null
                    me.balance = 0
                    me.isInsuranceEnabled = false
                    me.locks.clear()
                    me.loading = false
                }
            }
        }
    }
}
