package com.nordelia.viva.getsmarthome

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.webkit.WebView
import app.util.AppUtils
import app.web.bridge.WebViewController
import backend.RunningApp.idle
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.subproduct.SubProductActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The page's showGetSmartHomeScreen (shop page or gateway installation) and goToHomixCare (the partner app's login). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class GetSmartHomeScreenActivityTest {
    private lateinit var main: MainActivity

    @Before
    fun start() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun bridge(line: String): Intent {
        WebViewController.getInstance().shouldStartLoadWithRequest(line)
        idle()
        return shadowOf(main).nextStartedActivity
    }

    private val web get() = shadowOf(main.findViewById<WebView>(R.id.webview))

    @Test
    fun theShopOrTheGatewayInstallationOpens() {
        val shop = Robolectric.buildActivity(GetSmartHomeScreenActivity::class.java, bridge("viva://showGetSmartHomeScreen('cb','false')")).setup().get()
        shop.findViewById<View>(R.id.get_smart_home_button).performClick()
        assertEquals("https://help.viva.example/", shadowOf(shop).nextStartedActivity.dataString)
        assertTrue(shop.isFinishing)

        // the app's own brand pairs the gateway on the page at once
        val own = Robolectric.buildActivity(GetSmartHomeScreenActivity::class.java, bridge("viva://showGetSmartHomeScreen('cb','true')")).setup().get()
        own.findViewById<View>(R.id.get_smart_home_ready_setup_button).performClick()
        assertEquals("javascript:if (window.sys) window.sys.fromApp('installGatewayFlow')", web.lastEvaluatedJavascript)
        assertTrue(own.isFinishing)

        // a partner brand's customer goes through the installation screen, which closes both
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://setPartnerBrand('cb','smarthome')")
        AppUtils.setStringPref(main, "CustomerId", "c-7")
        val partner = Robolectric.buildActivity(GetSmartHomeScreenActivity::class.java, bridge("viva://showGetSmartHomeScreen('cb','true')")).setup().get()
        partner.findViewById<View>(R.id.get_smart_home_ready_setup_button).performClick()
        val install = shadowOf(partner).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(InstallGatewayActivity::class.java, install.intent).setup().get()
        // its help calls the brand
        screen.findViewById<View>(R.id.install_gateway_help_button).performClick()
        assertEquals("tel:+4721000000", shadowOf(screen).nextStartedActivity.dataString)
        screen.findViewById<View>(R.id.install_gateway_connected_button).performClick()
        assertEquals("javascript:if (window.sys) window.sys.fromApp('installGatewayFlow')", web.lastEvaluatedJavascript)
        shadowOf(partner).receiveResult(install.intent, shadowOf(screen).resultCode, null)
        assertTrue(partner.isFinishing)
        partner.findViewById<View>(R.id.get_smart_home_button).performClick()
        assertEquals("https://help.viva.example/?customer=c-7", shadowOf(partner).nextStartedActivity.dataString)
    }

    @Test
    fun homixCareOpensThePartnerAppsLoginOnlyWhereItIsInstalled() {
        val intent = bridge("viva://goToHomixCare('cb','c-7','u-1','sub-9')")
        val missing = Robolectric.buildActivity(SubProductActivity::class.java, intent).setup().get()
        missing.findViewById<View>(R.id.subProductLogin).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(null, shadowOf(missing).nextStartedActivity)

        // the partner app installed
        val launcher = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.enelxstore.homix"; name = "com.enelxstore.homix.Main" } }
        shadowOf(main.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.enelxstore.homix"), launcher)
        val screen = Robolectric.buildActivity(SubProductActivity::class.java, intent).setup().get()
        screen.findViewById<View>(R.id.subProductLogin).performClick()
        assertEquals("hxcare://www.enelx.com/action/login?customerId=c-7&userId=u-1&subPartner=sub-9", shadowOf(screen).nextStartedActivity.dataString)
    }
}
