package com.nordelia.viva.devices

import android.content.Intent
import android.view.View
import android.webkit.WebView
import app.web.bridge.WebViewController
import backend.RunningApp
import backend.RunningApp.idle
import backend.RunningApp.texts
import backend.RunningApp.waitFor
import backend.VivaBackend
import com.google.gson.Gson
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.auth.ui.AuthenticationActivity
import com.nordelia.viva.devices.subscription.RemoveDevicesActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import app.util.AppUtils
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The devices screen, the add-device flow with its device limit, and the removal after a downgrade, from the page's bridge lines. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class DevicesActivityTest {
    private lateinit var backend: VivaBackend
    private lateinit var main: MainActivity

    @Before
    fun start() {
        backend = VivaBackend().start()
        main = RunningApp.start(backend)
        main.saveToken(backend.issueToken())
    }

    @After
    fun stop() = backend.stop()

    private val web get() = shadowOf(main.findViewById<WebView>(R.id.webview))

    private fun bridge(line: String) {
        WebViewController.getInstance().shouldStartLoadWithRequest(line)
        idle()
    }

    /** The page answers the app's last question, as evaluateJavascript hands back its value (a string in quotes). */
    private fun answer(question: String, json: String, quoted: Boolean = true) {
        assertTrue(web.lastEvaluatedJavascript, web.lastEvaluatedJavascript.endsWith("('$question')"))
        web.lastEvaluatedJavascriptCallback.onReceiveValue(if (quoted) Gson().toJson(json) else json)
        idle()
    }

    private fun device(id: String, label: String, room: String) =
        "{\"id\":\"$id\",\"functionType\":\"ON_OFF\",\"label\":\"$label\",\"disconnected\":false," +
            "\"product\":{\"control\":\"ON_OFF\",\"key\":\"PLUG\",\"types\":[\"PLUG\"]},\"room\":{\"label\":\"$room\",\"key\":\"$room\"}}"

    private val products = "{\"categories\":[\"lighting\",\"switches\"],\"products\":[" +
        "{\"id\":\"bulb-1\",\"productTitle\":\"Bulb\",\"info\":{\"productDescription\":\"A bulb\",\"webshopLink\":\"\",\"webshopDescription\":\"\",\"categories\":[\"lighting\"]}}," +
        "{\"id\":\"plug-9\",\"productTitle\":\"Plug\",\"info\":{\"productDescription\":\"A plug\",\"webshopLink\":\"https://shop.example/plug\",\"webshopDescription\":\"Buy a plug\",\"categories\":[\"switches\"]}}]}"

    private lateinit var controller: org.robolectric.android.controller.ActivityController<DevicesActivity>

    private fun open(line: String): DevicesActivity {
        bridge(line)
        controller = Robolectric.buildActivity(DevicesActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        idle()
        return controller.get()
    }

    /** A row of the list that the screen shows. */
    private fun row(screen: android.app.Activity, position: Int): View = RunningApp.row(screen.window.decorView, position)

    @Test
    fun theDevicesScreenListsTheInstalledDevicesAndOpensOneOnThePage() {
        val screen = open("viva://openDeviceScreen('')")
        answer("installedDevices", "[${device("plug-1", "Kettle", "Kitchen")},${device("plug-2", "Radio", "Hall")}]")
        assertTrue(texts(screen.window.decorView).containsAll(listOf("Kettle", "Radio")))
        row(screen, 0).performClick()
        assertTrue(web.lastEvaluatedJavascript.contains("'selectInstalledDevice', 'plug-"))
    }

    /** The categories (the phone turned while they show, if asked), then the product list of one, then the product: added on the page, or its shop page. */
    private fun pickProduct(category: Int, product: Int = 0, turned: Boolean = false): DevicesActivity {
        var screen = open("viva://openAddDevices('')")
        answer("supportedProductsAndCategories", products)
        if (turned) screen = controller.configurationChange(android.content.res.Configuration(screen.resources.configuration)
            .apply { orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE }).get()
        row(screen, category).performClick()
        idle()
        answer("supportedProductsAndCategories", products)
        row(screen, product).performClick()
        idle()
        return screen
    }

    @Test
    fun aProductIsAddedOnThePageOrSoldThroughItsShop() {
        val added = pickProduct(0)
        assertEquals("javascript:if (window.sys) window.sys.fromApp('addDevice', 'bulb-1')", web.lastEvaluatedJavascript)
        assertTrue(added.isFinishing)

        val shop = pickProduct(1, turned = true)
        assertTrue(texts(shop.window.decorView).contains("Buy a plug"))
        shop.findViewById<View>(R.id.product_link_button).performClick()
        assertEquals("https://shop.example/plug", shadowOf(shop).nextStartedActivity.dataString)
    }

    /** A category that the app has no name for is listed under its key, and the next keeps its own name. */
    @Test
    fun anUnknownCategoryIsListedUnderItsKey() {
        val screen = open("viva://openAddDevices('')")
        answer("supportedProductsAndCategories", products.replace("[\"lighting\",\"switches\"],\"products\"", "[\"garden\",\"lighting\"],\"products\""))
        row(screen, 1)
        assertTrue(texts(screen.window.decorView).containsAll(listOf("garden", screen.getString(R.string.device_category_lighting))))
    }

    @Test
    @Config(qualifiers = "sw600dp-w900dp-h1200dp")
    fun onATabletTheAddButtonShowsEveryProductAtOnce() {
        val screen = open("viva://openDeviceScreen('')")
        answer("installedDevices", "[${device("plug-1", "Kettle", "Kitchen")}]")
        shadowOf(screen).clickMenuItem(R.id.action_add_tablet)
        idle()
        answer("supportedProductsAndCategories", products)
        assertTrue(texts(screen.window.decorView).containsAll(listOf("Bulb", "Plug")))
        row(screen, 1).performClick()
        assertEquals("javascript:if (window.sys) window.sys.fromApp('addDevice', 'plug-9')", web.lastEvaluatedJavascript)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aLegacyBrandAddsUnderItsLimitAndIsOfferedAPlanAtIt() {
        bridge("viva://setPartnerBrand('cb','smarthome')")
        // a shop product's help calls the brand
        val shop = pickProduct(1, turned = true)
        shop.findViewById<View>(R.id.add_device_help_button).performClick()
        assertEquals("tel:+4721000000", shadowOf(shop).nextStartedActivity.dataString)
        // no limit from the page yet: the device is added
        pickProduct(0)
        answer("installedDevicesNumber", "3", quoted = false)
        assertTrue(web.lastEvaluatedJavascript.contains("'addDevice', 'bulb-1'"))

        bridge("viva://setDeviceLimit('cb','true','3')")
        val atLimit = pickProduct(0)
        answer("installedDevicesNumber", "3", quoted = false)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals(atLimit.getString(R.string.device_limit_reached_title), texts(dialog).first())
        // the upgrade opens the partner's page for the customer
        AppUtils.setStringPref(main, "CustomerId", "c-7")
        dialog.findViewById<View>(R.id.popupPrimaryButton).performClick()
        assertEquals("https://help.viva.example/?customer=c-7", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)

        bridge("viva://setDeviceLimit('cb','false','3')")
        pickProduct(0)
        answer("installedDevicesNumber", "3", quoted = false)
        assertTrue(web.lastEvaluatedJavascript.contains("'addDevice', 'bulb-1'"))
    }

    @Test
    fun afterADowngradeTheAdminKeepsTheLimitAndTheOthersAreDisabled() {
        listOf("plug-1", "plug-2", "plug-3").forEach { backend.devices[it] = VivaBackend.Device(it, it, false) }
        bridge("viva://isAdminUser('cb','true')")
        bridge("viva://setDeviceLimit('cb','true','2')")
        bridge("viva://showCriticalNotificationPopup('')")
        RunningApp.find(main.window.decorView, android.widget.Button::class.java)
            .single { it.text == main.getString(R.string.general_select_devices) }.performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(RemoveDevicesActivity::class.java, request.intent).setup().get()
        answer("removableDevices", "[${device("plug-1", "Kettle", "Kitchen")},${device("plug-2", "Radio", "Hall")},${device("plug-3", "Lamp", "Hall")}]")

        // one kept is too few
        row(screen, 0).findViewById<View>(R.id.device_removal_checkbox).performClick()
        screen.findViewById<View>(R.id.remove_devices_button).performClick()
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(String.format(screen.getString(R.string.select_devices_error_message), 2)))
        ShadowDialog.getLatestDialog().dismiss()
        row(screen, 1).findViewById<View>(R.id.device_removal_checkbox).performClick()
        assertTrue(!row(screen, 2).findViewById<View>(R.id.device_removal_checkbox).isEnabled)

        // confirmed with the password, the third is disabled
        screen.findViewById<View>(R.id.remove_devices_button).performClick()
        val auth = shadowOf(screen).nextStartedActivityForResult
        assertEquals(AuthenticationActivity::class.java.name, auth.intent.component!!.className)
        shadowOf(screen).receiveResult(auth.intent, 1621, Intent())
        waitFor { backend.disabledDevices.isNotEmpty() }
        assertEquals(listOf("plug-3"), backend.disabledDevices)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(screen.getString(R.string.general_success)) }
    }
}
