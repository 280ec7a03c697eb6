package app.device

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The appliance found among the scanned access points, which protocol versions the registration speaks, each protocol's exchange with the appliance stand-in, and a failed exchange. */
@RunWith(RobolectricTestRunner::class)
class ConnectionManagerTest {
    private fun supported(version: String?) =
        ConnectionManager.isProtocolSupported(JSONObject().apply { if (version != null) put("protocolVer", version) })

    @Test
    fun versionsUpToThreeAreSpokenAndAQuotedVersionIsRead() {
        assertEquals(listOf(true, true, true, false, false, true),
            listOf(null, "2.9", "3.0", "3.1", "4.0", "\"3.0\"").map { supported(it) })
    }

    /** An appliance's access point by its product's SSID: its address, and a 4-character suffix meaning TLS with that suffix twice as the key. */
    @Test
    fun theAppliancesAccessPointIsFoundByItsProductAndAnUnknownProductMatchesNone() {
        val scan = org.json.JSONArray("[{\"SSID\":\"HomeNet\",\"RSSI\":\"-40\"},{\"SSID\":\"LGE_AC_A1B2\",\"RSSI\":\"-50\"}]")
        val ac = app.wifi.WifiUtils.findMatchingAp(scan, "401", null)!!
        assertEquals(listOf("LGE_AC_A1B2", "192.168.1.1", "9000", "A1B2A1B2", "true"),
            listOf(ac.ssid, ac.ip, ac.port, ac.password, ac.isSSL.toString()))
        assertEquals(null, app.wifi.WifiUtils.findMatchingAp(scan, "999", null))
        // the fridge's and the robot cleaner's access points, by the names that the module routes on
        val others = org.json.JSONArray("[{\"SSID\":\"LG_Smart_Refrigerator2_01\",\"RSSI\":\"-40\"},{\"SSID\":\"LG_HOMBOT_REG_01\",\"RSSI\":\"-50\"}]")
        assertEquals("LG_Smart_Refrigerator2_01", app.wifi.WifiUtils.findMatchingAp(others, "101", null)!!.ssid)
        assertEquals("LG_HOMBOT_REG_01", app.wifi.WifiUtils.findMatchingAp(others, "501", null)!!.ssid)
    }

    /** An appliance that cannot be reached over TLS is an error, not an empty device description. */
    @Test
    fun aFailedTlsExchangeIsAnError() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val closed = java.net.ServerSocket(0).use { it.localPort }
        val results = mutableListOf<String>()
        val ok = NetworkPlugin().connectDevice(com.ralmerel.rmodule.controller.RegisterManager.getInstance(context).emptyCallback,
            object : ResponseCallback {
                override fun onJsonResult(jsonObject: JSONObject) { results.add("json $jsonObject") }
                override fun onStringResult(error: String) { results.add(error) }
            }, "deviceinfo", "127.0.0.1", closed.toString(), "", "", "", "", "", "", true, context)
        assertEquals(false, ok)
        assertEquals(listOf("error_msg error"), results)
    }

    private val context get() = org.robolectric.RuntimeEnvironment.getApplication()

    /** What the exchange handed back: JSON results as "json …", texts as they came. */
    private class Results : ResponseCallback {
        val all = mutableListOf<String>()
        override fun onJsonResult(jsonObject: JSONObject) { all.add("json $jsonObject") }
        override fun onStringResult(error: String) { all.add(error) }
    }

    private fun appliance(protocol: appliance.LgAppliance.Protocol) =
        appliance.LgAppliance("http://127.0.0.1:9/", "uuid-1", protocol).also { it.networks["home"] = "home-pass" }

    /** AE: the device's description as JSON, then its home network set (and the device released) only with the network's password. */
    @Test
    fun theAeExchangeDescribesTheDeviceAndSetsItsHomeNetwork() {
        val device = appliance(appliance.LgAppliance.Protocol.AE)
        val port = device.address().substringAfter(':')
        val logger = com.ralmerel.rmodule.controller.RegisterManager.getInstance(context).emptyCallback
        val info = Results()
        assertEquals(true, NetworkPlugin().connectDevice(logger, info, "deviceinfo", "127.0.0.1", port, "", "", "", "", "", "", false, context))
        assertEquals("uuid-1", JSONObject(info.all.single().removePrefix("json ")).getString("DevID"))
        val wrong = Results()
        NetworkPlugin().connectDevice(logger, wrong, "apinfo", "127.0.0.1", port, "home", "guess-pass", "WPA2", null, null, null, false, context)
        assertEquals(true, wrong.all.single().contains("error_msg"))
        val right = Results()
        assertEquals(true, NetworkPlugin().connectDevice(logger, right, "apinfo", "127.0.0.1", port, "home", "home-pass", "WPA2", null, null, null, false, context))
        assertEquals("home", device.joined)
        device.stop()
    }

    /** Framed XML: the device's description, and the certificate's one-time password carried to it. */
    @Test
    fun theFramedExchangeDescribesTheDeviceAndCarriesTheCertificate() {
        val device = appliance(appliance.LgAppliance.Protocol.FRAMED)
        val port = device.address().substringAfter(':')
        val info = Results()
        NetworkPlugin().connectAndSend(info, "deviceinfo", "127.0.0.1", port, null, null, null, null, null, null, false, null, null, null, "N", context)
        assertEquals("uuid-1", JSONObject(info.all.single().removePrefix("json ")).getString("uuid"))
        NetworkPlugin().connectAndSend(Results(), "certinfo", "127.0.0.1", port, null, null, null, null, null, null, false, "otp-7", "svc", "OP", null, context)
        assertEquals("otp-7", device.otp)
        device.stop()
    }

    /** The robot cleaner's binary header: the device's description in the answer's payload. */
    @Test
    fun theRobotExchangeDescribesTheDevice() {
        val device = appliance(appliance.LgAppliance.Protocol.ROBOT)
        val info = Results()
        NetworkPlugin().sendRkWifiConfig(info, "deviceInfo", "127.0.0.1", device.address().substringAfter(':'), null, null, null, null, null, null, null, null, null, false, "UTF-8", context)
        assertEquals("501", JSONObject(info.all.single().removePrefix("json ")).getString("deviceType"))
        device.stop()
    }

    /** A framed message to the appliance declares and carries every byte of its payload, also of a non-ASCII SSID. */
    @Test
    fun aFrameCarriesItsPayloadsBytes() {
        java.net.ServerSocket(0).use { server ->
            val received = java.util.concurrent.CompletableFuture<String>()
            Thread {
                server.accept().use { device ->
                    val input = java.io.DataInputStream(device.getInputStream())
                    assertEquals(0xAA, input.readUnsignedByte())
                    val payload = ByteArray(input.readUnsignedShort()).also { input.readFully(it) }
                    input.readShort()
                    received.complete(String(payload) + "|" + input.readUnsignedByte())
                }
            }.start()
            java.net.Socket("127.0.0.1", server.localPort).use { socket ->
                NetworkPlugin().sendFramedData(socket, "<ssid>Café</ssid>", null, true)
            }
            // as the platform encodes the text
            assertEquals(String("<ssid>Café</ssid>".toByteArray()) + "|187", received.get(10, java.util.concurrent.TimeUnit.SECONDS))
        }
    }
}
