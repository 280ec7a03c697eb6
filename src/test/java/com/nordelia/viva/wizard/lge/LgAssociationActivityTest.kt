package com.nordelia.viva.wizard.lge

import android.webkit.WebView
import app.util.AppUtils
import app.web.bridge.WebViewController
import appliance.LgAppliance
import backend.CertificateAuthority
import backend.PageQuestions
import backend.RunningApp
import backend.RunningApp.idle
import backend.RunningApp.texts
import backend.RunningApp.waitFor
import backend.VivaBackend
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The page's showLgAssociationFlow: an LG account signs in, and the steps register the appliance (T2) with ThinQ and hand it to the page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp", shadows = [PageQuestions::class])
class LgAssociationActivityTest {
    private lateinit var backend: VivaBackend
    private lateinit var main: MainActivity

    @Before
    fun start() {
        // the LG module's singletons hold the application of the test that made them; each test's app starts afresh
        com.ralmerel.rmodule.controller.RegisterManager.instance = null
        com.ralmerel.rmodule.thinqModule.share.repository.ServerModeRepository.instance = null
        com.ralmerel.rmodule.thinqModule.share.network.NetworkModule.sInstance = null
        app.repository.PrefsManager.instance = null
        app.repository.DeviceInfoHelper.instance = null
        app.wifi.WifiUtils.networkCallback = null
        backend = VivaBackend().start()
        main = RunningApp.start(backend)
        main.saveToken(backend.issueToken("ann@example.test"))
        AppUtils.setStringPref(main, "lg.account.url", backend.url() + "lg/")
        backend.lgAccounts["ann@lg.test"] = "secret"
    }

    @After
    fun stop() {
        // the module's timers go with the test's app
        com.ralmerel.rmodule.controller.RegisterManager.instance?.run {
            stopScanningApTimer()
            stopModemCommunicationTimer()
            com.ralmerel.rmodule.controller.RegisterManager.cancelServerConnectingTimer(this)
        }
        backend.stop()
    }

    /** The wizard from the page to its access-point step, an LG account signed in on the way; the wizard. */
    private fun wizardAtAccessPoint(): LgAssociationActivity {
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://showLgAssociationFlow('')")
        val wizard = Robolectric.buildActivity(LgAssociationActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // the intro asks the backend whether an LG account is signed in: none is, so the login follows
        waitFor { texts(wizard.window.decorView).contains(wizard.getString(R.string.lgstep_intro_welcome)) }
        wizard.findViewById<android.view.View>(R.id.btnNext).performClick()
        waitFor { wizard.findViewById<WebView>(R.id.loginWebView)?.let { shadowOf(it).lastLoadedUrl } != null }
        val login = wizard.findViewById<WebView>(R.id.loginWebView)
        val authorize = HttpUrl.get(shadowOf(login).lastLoadedUrl)
        assertTrue(authorize.toString().startsWith(backend.url() + "lg/emp/v2/authorize?"))

        // the person signs in on the account's page, which sends the browser on to the app's address
        val signIn = OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder().url(backend.url() + "lg/spx/login/signIn")
            .post(FormBody.Builder().add("email", "ann@lg.test").add("password", "secret")
                .add("redirect_uri", authorize.queryParameter("redirect_uri")!!).add("state", authorize.queryParameter("state")!!).build())
            .build()).execute()
        shadowOf(login).webViewClient.onPageFinished(login, signIn.header("Location"))
        waitFor { texts(wizard.window.decorView).contains(wizard.getString(R.string.lgstep_login_success)) }
        assertTrue(backend.lgLoggedIn)
        wizard.findViewById<android.view.View>(R.id.btnNext).performClick()
        idle()
        waitFor { wizard.findViewById<android.view.View>(R.id.tvNote0) != null }
        // the guide leads to the location step, which goes on once the permission and location are on
        shadowOf(main.application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(main.getSystemService(android.location.LocationManager::class.java)).setLocationEnabled(true)
        wizard.findViewById<android.view.View>(R.id.btnNext).performClick()
        // the appliance's access point comes next: with the app's installed appliances, ThinQ starts (route, the
        // account's signed profile, client, certificate) and the registration with it, which leads to the connection
        waitFor { wizard.supportFragmentManager.fragments.any { it is com.nordelia.viva.wizard.lge.fragment.LgAccessPointFragment } }
        return wizard
    }

    /** The wizard from the page to its connect step, where the phone's Wi-Fi sees the access point named (or, with null, none); the wizard. */
    private fun wizardConnecting(appliance: LgAppliance, ssid: String?): LgAssociationActivity {
        val wizard = wizardAtAccessPoint()
        thinQ()
        wizard.findViewById<android.view.View>(R.id.btnNext).performClick()
        waitFor { PageQuestions.asked("installedDevices") }
        PageQuestions.answer("installedDevices", "\"[]\"")
        waitFor(2000) { wizard.supportFragmentManager.fragments.any { it is com.nordelia.viva.wizard.lge.fragment.LgConnectFragment } }
        // the phone joined the appliance's access point, as the step asks; the appliance lists the home networks it sees
        AppUtils.setStringPref(main, "lg.appliance.address", appliance.address())
        val wifi = shadowOf(main.getSystemService(android.net.wifi.WifiManager::class.java))
        wifi.setScanResults(listOfNotNull(ssid).map { org.robolectric.shadows.ShadowScanResult.newInstance(it, "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -45, 2437) })
        wifi.setConnectionInfo(org.robolectric.shadows.ShadowWifiInfo.newInstance().also {
            shadowOf(it).setSSID(ssid ?: "home")
            shadowOf(it).setSupplicantState(android.net.wifi.SupplicantState.COMPLETED)
        })
        wizard.findViewById<android.view.View>(R.id.btnNext).performClick()
        return wizard
    }

    /** Android hands the app the Wi-Fi network that it asked to bind to (once the module asks, after its 3 s wait). */
    private fun networkAvailable() {
        val connectivity = shadowOf(main.getSystemService(android.net.ConnectivityManager::class.java))
        waitFor(2000) { connectivity.networkCallbacks.isNotEmpty() }
        connectivity.networkCallbacks.forEach { it.onAvailable(org.robolectric.shadows.ShadowNetwork.newInstance(1)) }
    }

    /** The wizard from the page to its registration, the appliance's home network picked with the password given; the wizard. */
    private fun wizardRegistering(appliance: LgAppliance, password: String, ssid: String = "LGE_AC2_01-02-03"): LgAssociationActivity {
        val wizard = wizardConnecting(appliance, ssid)
        networkAvailable()
        waitFor(2000) { wizard.supportFragmentManager.fragments.any { it is com.nordelia.viva.wizard.lge.fragment.LgWifiFragment } }
        // the home network picked and its password given: the appliance takes the certificate and joins it, ThinQ
        // registers it once it is online, and the backend's LG cloud lists it for the page
        waitFor { wizard.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.wifiRecycler).adapter!!.itemCount == 2 }
        RunningApp.row(wizard.window.decorView, 0).performClick()
        idle()
        wizard.findViewById<android.widget.EditText>(R.id.etPassword).setText(password)
        wizard.findViewById<android.view.View>(R.id.btnNext).performClick()
        return wizard
    }

    /** An appliance that sees two home networks; with an identity, over TLS. */
    private fun appliance(protocol: LgAppliance.Protocol = LgAppliance.Protocol.T2, identity: java.security.KeyStore? = null) =
        LgAppliance(backend.url() + "thinq/", "ac-uuid-1", protocol, identity).apply {
            networks["home"] = "home-pass"
            networks["Camping"] = "tent-pass"
        }

    /** The appliance joined the home network and went online at ThinQ, and the wizard's success hands it to the page. */
    private fun handedToThePage(wizard: LgAssociationActivity, appliance: LgAppliance) {
        waitFor(2000) { appliance.online }
        assertEquals("home", appliance.joined)
        waitFor(6000) { texts(wizard.window.decorView).contains(wizard.getString(R.string.lgstep_reg_success)) }
        wizard.findViewById<android.view.View>(R.id.btnNext).performClick()
        idle()
        val setup = Regex("'setupLgDevice', '([^']*)'").find(shadowOf(main.findViewById<WebView>(R.id.webview)).lastEvaluatedJavascript)!!
        assertEquals(appliance.uuid, com.google.gson.JsonParser.parseString(String(android.util.Base64.decode(setup.groupValues[1], 0))).asJsonObject["zoneId"].asString)
    }

    @Test
    fun theLgAccountIsSignedInAndTheApplianceIsRegisteredForThePage() {
        val appliance = appliance()
        handedToThePage(wizardRegistering(appliance, "home-pass"), appliance)
    }

    /** A home network that the appliance cannot join (a wrong password) fails the registration with the appliance's error, and ThinQ gets nothing. */
    @Test
    fun anApplianceThatCannotJoinTheNetworkFailsTheRegistration() {
        val appliance = appliance()
        val wizard = wizardRegistering(appliance, "guess-pass")
        waitFor(2000) { texts(wizard.window.decorView).contains(wizard.getString(R.string.lgstep_error_a0007)) }
        assertEquals(null, appliance.joined)
        assertTrue(backend.lgAppliances.isEmpty())
    }

    /**
     * An AE air conditioner whose access point speaks TLS (its name ends in four characters), with the key that the
     * module's trust store vouches for: a wrong home password fails, back on the networks the right one registers it.
     */
    @Test
    fun anApplianceOverTlsIsRegisteredOnceItsHomePasswordIsRight() {
        val appliance = appliance(LgAppliance.Protocol.AE, LgAppliance.identity())
        val wizard = wizardRegistering(appliance, "guess-pass", "LGE_AC_9B2E")
        waitFor(2000) { texts(wizard.window.decorView).contains(wizard.getString(R.string.general_try_again)) }
        assertEquals(null, appliance.joined)
        // back on the home networks, which the appliance lists again once Android hands the app its network again
        wizard.findViewById<android.view.View>(R.id.btnBack).performClick()
        networkAvailable()
        waitFor { wizard.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.wifiRecycler)?.adapter?.itemCount == 2 }
        RunningApp.row(wizard.window.decorView, 0).performClick()
        idle()
        wizard.findViewById<android.widget.EditText>(R.id.etPassword).setText("home-pass")
        wizard.findViewById<android.view.View>(R.id.btnNext).performClick()
        handedToThePage(wizard, appliance)
    }

    /** An access point whose certificate another authority issued is refused: the wizard reads no home networks from it. */
    @Test
    fun anApplianceWithAnotherAuthoritysCertificateIsRefused() {
        val stranger = CertificateAuthority()
        val keys = stranger.newKeyPair()
        val identity = java.security.KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("appliance", keys.private, LgAppliance.IDENTITY_PASSWORD.toCharArray(), arrayOf(stranger.issue("localhost", keys.public, true), stranger.certificate))
        }
        val appliance = appliance(LgAppliance.Protocol.AE, identity)
        val wizard = wizardConnecting(appliance, "LGE_AC_9B2E")
        networkAvailable()
        waitFor(2000) { appliance.refused }
        idle()
        assertTrue(wizard.supportFragmentManager.fragments.none { it is com.nordelia.viva.wizard.lge.fragment.LgWifiFragment })
        assertTrue(texts(wizard.window.decorView).contains(wizard.getString(R.string.lgstep_please_wait)))
    }

    /** An appliance that is not in setup mode: its access point never shows, and when the scan's three minutes run out the step says so and can be left. */
    @Test
    fun anApplianceThatIsNeverFoundTimesOut() {
        val wizard = wizardConnecting(appliance(), null)
        val module = com.ralmerel.rmodule.controller.RegisterManager.instance!!
        waitFor { module.scanTimer != null }
        // the module's three-minute timer runs out
        handler.ApScanningTimeoutTask(module).run()
        waitFor { texts(wizard.window.decorView).contains(wizard.getString(R.string.lgstep_error_a0006)) }
        assertTrue(module.scanTimer == null && module.interrupted)
        wizard.findViewById<android.view.View>(R.id.btnBack).performClick()
        idle()
        wizard.findViewById<android.view.View>(R.id.btnBack).performClick()
        waitFor { wizard.supportFragmentManager.fragments.any { it is com.nordelia.viva.wizard.lge.fragment.LgAccessPointFragment } }
    }

    /** A step whose answer never comes (here the page's installed appliances) fails when its 90 s run out. */
    @Test
    fun aStepWithoutAnAnswerFailsWhenItsTimeRunsOut() {
        val wizard = wizardAtAccessPoint()
        thinQ()
        wizard.findViewById<android.view.View>(R.id.btnNext).performClick()
        waitFor { PageQuestions.asked("installedDevices") }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(89))
        assertTrue(texts(wizard.window.decorView).contains(wizard.getString(R.string.lgstep_please_wait)))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertTrue(texts(wizard.window.decorView).contains(wizard.getString(R.string.step_generic_failure)))
    }

    /** The page's removeLGDevice: an appliance the LG account no longer has is gone at once; one it has needs ThinQ. */
    @Test
    fun removalIsReportedToThePageAndAThinQErrorAsAFailure() {
        backend.lgAppliances["ac-1"] = com.google.gson.JsonObject()
        val web = shadowOf(main.findViewById<WebView>(R.id.webview))
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://removeLGDevice('removed','ac-9')")
        waitFor { web.lastEvaluatedJavascript == "javascript:window.removed('deletedLgDevice')" }
        // ThinQ is not set up here (no app pass or key): the module's error, with its parts left null, is a failure
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://removeLGDevice('removed','ac-1')")
        waitFor { web.lastEvaluatedJavascript == "javascript:window.removed('failedToRemoveLgDevice')" }
        // with the app's LG keys, on Wi-Fi, ThinQ removes it for the LG account signed in
        thinQ()
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://removeLGDevice('removed','ac-1')")
        waitFor { web.lastEvaluatedJavascript == "javascript:window.removed('deletedLgDevice')" }
        assertTrue(backend.lgAppliances.isEmpty())
    }

    /** ThinQ set up: the app's LG keys, its route gateway on this machine, an LG account signed in, and the phone on Wi-Fi. */
    private fun thinQ() {
        AppUtils.setStringPref(main, "lg.appPass", "app-pass")
        AppUtils.setStringPref(main, "lg.apiKey", "api-key")
        AppUtils.setStringPref(main, "thinq.route.url", backend.url() + "thinq/route/")
        backend.lgLoggedIn = true
        backend.lgEmail = "ann@lg.test"
        val wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
            android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED)
        shadowOf(main.getSystemService(android.net.ConnectivityManager::class.java)).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, wifi)
    }
}
