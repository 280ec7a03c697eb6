package app.device

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which appliance protocol versions the registration speaks, as the appliance reports them. */
@RunWith(RobolectricTestRunner::class)
class ConnectionManagerTest {
    private fun supported(version: String?) =
        ConnectionManager.isProtocolSupported(JSONObject().apply { if (version != null) put("protocolVer", version) })

    @Test
    fun versionsUpToThreeAreSpokenAndAQuotedVersionIsRead() {
        assertEquals(listOf(true, true, true, false, false, true),
            listOf(null, "2.9", "3.0", "3.1", "4.0", "\"3.0\"").map { supported(it) })
    }
}
