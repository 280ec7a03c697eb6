package com.nordelia.viva.security

import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import app.util.AppUtils
import app.web.bridge.WebViewController
import org.robolectric.Robolectric
import org.junit.Assert.assertEquals
import backend.PageQuestions
import backend.RunningApp
import backend.RunningApp.idle
import backend.RunningApp.texts
import backend.RunningApp.waitFor
import backend.VivaBackend
import com.google.gson.Gson
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The security tab's drawer: the page's alarm and locks, set from its cards back on the page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp", shadows = [PageQuestions::class])
class SecurityDrawerFragmentTest {
    private lateinit var backend: VivaBackend
    private lateinit var main: MainActivity

    @Before
    fun start() {
        backend = VivaBackend().start()
        main = RunningApp.start(backend)
        main.saveToken(backend.issueToken("ann@example.test"))
        AlarmState.reset()
        // the page sends the user's details after login, which readies the drawers
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://saveInfoUser('cb','gw-1','customer-1','serial-1','ann@example.test','false')")
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://loaded('')")
        idle()
    }

    @After
    fun stop() = backend.stop()

    /** The page reports its alarm's state and answers what the app asks of it. */
    private fun pageReports(mode: String, status: String, locks: String) {
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://alarmStatusChanged('cb','$status')")
        waitFor { PageQuestions.asked("main.isAlarmInstalled") }
        PageQuestions.answer("main.isAlarmInstalled", Gson().toJson(mode))
        waitFor { PageQuestions.asked("main.getAlarmStatus") && PageQuestions.asked("main.getLocks") }
        PageQuestions.answer("main.getLocks", Gson().toJson(locks))
        // asked twice: for the alarm's status, and for the insurance's user (which the page leaves to the backend)
        PageQuestions.answer("main.getAlarmStatus", Gson().toJson(status))
        PageQuestions.answer("main.getAlarmStatus", Gson().toJson(status))
        waitFor { AlarmState.instance.initStatus.isValid() }
    }

    /** A customer in Italy, where the insurance is sold; signed in after what the test adds. */
    private fun italianCustomer() {
        backend.addCustomer("bea@example.test", "secret", "+390211111111")
        backend.customers["bea@example.test"]!!.apply {
            addProperty("country", "IT"); addProperty("firstname", "Bea"); addProperty("lastname", "Rossi")
        }
    }

    /** The security tab tapped on the tab bar. */
    private fun openDrawer(): RecyclerView {
        RunningApp.tap(main.findViewById(R.id.security_item))
        return main.findViewById(R.id.alarmGrid)
    }

    /** The drawers wait closed without taking the tab bar's taps; the security drawer's close button puts it away. */
    @Test
    fun theClosedDrawersLeaveTheTabBarToTheUser() {
        pageReports("no-partial", "disarm", "[]")
        val web = shadowOf(main.findViewById<WebView>(R.id.webview))
        RunningApp.tap(main.findViewById(R.id.settings_item))
        assertTrue(web.lastEvaluatedJavascript.endsWith("('main.switchtab', 'settings')"))
        val cards = openDrawer()
        waitFor { texts(cards).contains("ARM") }
        RunningApp.tap((cards.parent as View).findViewById(R.id.drawerCloseButton))
        waitFor { main.findViewById<View>(R.id.drawerOverlay).visibility == View.GONE && !cards.isShown }
        RunningApp.tap(main.findViewById(R.id.home_item))
        assertTrue(web.lastEvaluatedJavascript.endsWith("('main.switchtab', 'status')"))
    }

    @Test
    fun theAlarmIsArmedAndADoorUnlockedFromTheDrawer() {
        pageReports("no-partial", "disarm", "[{\"lockId\":\"lock-1\",\"label\":\"Front door\",\"disconnected\":false,\"unlatch\":true," +
            "\"locked\":true,\"doorHasSensor\":false,\"isDoorOpener\":false}]")
        val cards = openDrawer()
        waitFor { texts(cards).containsAll(listOf("ARM", "DISARM", "Front door")) }
        // a customer outside Italy has no insurance: its purchase is offered
        assertTrue(texts(cards).contains(main.getString(R.string.einsurance_activate_title)))
        val web = shadowOf(main.findViewById<WebView>(R.id.webview))
        RunningApp.row(cards, 0).findViewById<View>(R.id.switchActivate).performClick()
        waitFor { web.lastEvaluatedJavascript.endsWith("('main.alarmOn')") }
        assertTrue(AlarmState.instance.loading)
        // the locked door's button unlocks it, with its latch
        RunningApp.row(cards, 2).findViewById<View>(R.id.btnLock).performClick()
        waitFor { web.lastEvaluatedJavascript.contains("('main.unlock', '{\"deviceId\":\"lock-1\",\"unlatch\":true}')") }
        // the page reports the alarm breached: the drawer's headline says so
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://alarmBreached('cb','true')")
        idle()
        assertTrue(texts(main.findViewById(R.id.securityState)).contains(main.getString(R.string.security_alarm_breached)))
    }

    /** A door that the page reports changed is shown as it is now. */
    @Test
    fun aDoorsChangeReportedByThePageIsShown() {
        val door = { locked: Boolean -> "[{\"lockId\":\"lock-1\",\"label\":\"Front door\",\"disconnected\":false,\"unlatch\":false," +
            "\"locked\":$locked,\"doorHasSensor\":false,\"isDoorOpener\":false}]" }
        pageReports("no-partial", "disarm", door(true))
        val cards = openDrawer()
        waitFor { texts(cards).contains(main.getString(R.string.security_lock_locked)) }
        pageReports("no-partial", "disarm", door(false))
        waitFor { texts(cards).contains(main.getString(R.string.security_lock_unlocked)) }
    }

    /** The user's details sent again ready the drawers again: one security drawer stays, and only it hears the alarm. */
    @Test
    fun theDrawersReadiedAgainLeaveOneThatHearsTheAlarm() {
        val drawers = { main.supportFragmentManager.fragments.filterIsInstance<SecurityDrawerFragment>() }
        waitFor { drawers().size == 1 }
        val first = drawers().single()
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://saveInfoUser('cb','gw-1','customer-1','serial-1','ann@example.test','false')")
        idle()
        assertEquals(1, drawers().size)
        assertTrue(drawers().single() !== first)
        val listeners = AlarmState::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(AlarmState.instance) as List<*>
        assertTrue(first !in listeners && drawers().single() in listeners)
    }

    /** An Italian customer's wallet: the insurance's remaining time, and its switch reaching the backend. */
    @Test
    fun anInsuredCustomersTimeIsShownAndTheInsuranceSwitchedOn() {
        italianCustomer()
        backend.walletBalances["bea@example.test"] = 5400
        main.saveToken(backend.issueToken("bea@example.test"))
        pageReports("partial", "arm", "[]")
        val cards = openDrawer()
        val remaining = String.format(main.getString(R.string.einsurance_remaining_time), 90)
        waitFor { texts(cards).containsAll(listOf("ARM", "PARTIAL", "DISARM", remaining)) }
        RunningApp.row(cards, 1).findViewById<View>(R.id.switchInsurance).performClick()
        waitFor { backend.insuranceEnabled }
        // the state read again shows the alarm insured
        waitFor { RunningApp.row(cards, 1).findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.switchInsurance).isChecked }
        // recharging goes to the portal (the setting points it at the backend's), whose ok ends it
        AppUtils.setStringPref(main, "insurance.portal", backend.url() + "portal/")
        RunningApp.row(cards, 1).findViewById<View>(R.id.btnRecharge).performClick()
        val portal = Robolectric.buildActivity(NsWebViewActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val page = shadowOf(portal.findViewById<WebView>(R.id.wvInsurance))
        assertEquals(backend.url() + "portal/charge.html?homixUid=${backend.gatewaySerial}&ns_token=${backend.walletTokens["bea@example.test"]}", page.lastLoadedUrl)
        page.webViewClient.onPageStarted(portal.findViewById(R.id.wvInsurance), backend.url() + "portal/charge.html?nsr_action:ok", null)
        assertTrue(portal.isFinishing)
        assertTrue(AlarmState.instance.loading)
    }

    /** An Italian customer without a wallet is offered the insurance, bought through the portal's onboarding. */
    @Test
    fun anUninsuredCustomerIsOnboardedAtThePortal() {
        italianCustomer()
        main.saveToken(backend.issueToken("bea@example.test"))
        AppUtils.setStringPref(main, "insurance.portal", backend.url() + "portal/")
        pageReports("no-partial", "disarm", "[]")
        val cards = openDrawer()
        waitFor { texts(cards).contains(main.getString(R.string.einsurance_activate_title)) }
        RunningApp.row(cards, 1).findViewById<View>(R.id.btnAction).performClick()
        val portal = Robolectric.buildActivity(NsWebViewActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val page = shadowOf(portal.findViewById<WebView>(R.id.wvInsurance)).lastLoadedUrl
        assertTrue(page, page.startsWith(backend.url() + "portal/onboarding.html?homixUid=${backend.gatewaySerial}&cu="))
        val user = String(android.util.Base64.decode(java.net.URLDecoder.decode(page.substringAfter("&cu="), "UTF-8"), android.util.Base64.DEFAULT))
        assertTrue(user, user.contains("\"email\":\"bea@example.test\"") && user.contains("\"lastname\":\"Rossi\""))
    }

    /** The insurance's activations are in the event log, where a claim is reported at the portal. */
    @Test
    fun aClaimIsReportedForAnInsuredPeriodFromTheEventLog() {
        italianCustomer()
        backend.walletBalances["bea@example.test"] = 5400
        val now = System.currentTimeMillis()
        backend.walletActivations["bea@example.test"] = listOf(com.google.gson.JsonObject().apply {
            addProperty("uid", "act-1"); addProperty("amount", "1")
            addProperty("activationTime", (now - 3600000).toString()); addProperty("deactivationTime", (now - 1800000).toString())
        })
        main.saveToken(backend.issueToken("bea@example.test"))
        AppUtils.setStringPref(main, "insurance.portal", backend.url() + "portal/")
        pageReports("no-partial", "disarm", "[]")
        waitFor { AlarmState.instance.hasWallet() }
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://showEventLogs('')")
        waitFor { PageQuestions.asked("main.getWarnings") }
        PageQuestions.answer("main.getWarnings", "{\"events\":[],\"warnings\":[]}")
        idle()
        val log = RunningApp.find(main.window.decorView, RecyclerView::class.java).first { it.id == com.nordelia.viva.ResourceIds.EVENT_LOG_LIST }
        val report = main.getString(R.string.einsurance_report_claim)
        waitFor { log.adapter != null && log.adapter!!.itemCount > 1 }
        val row = (0 until log.adapter!!.itemCount).first { position ->
            RunningApp.row(log, position).findViewById<View>(R.id.event_log_expand_area)?.performClick()
            idle()
            texts(RunningApp.row(log, position)).contains(report)
        }
        RunningApp.row(log, row).findViewById<View>(R.id.action).performClick()
        val portal = Robolectric.buildActivity(NsWebViewActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val page = shadowOf(portal.findViewById<WebView>(R.id.wvInsurance)).lastLoadedUrl
        assertTrue(page, page.startsWith(backend.url() + "portal/claim.html?homixUid=${backend.gatewaySerial}&activationUid=act-1&ns_token="))
    }
}
