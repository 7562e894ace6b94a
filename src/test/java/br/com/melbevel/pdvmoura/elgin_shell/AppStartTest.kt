/*
 * Robolectric tests that start the app in a host and probe its platform channels. Each method
 * channel must answer an unknown method as not implemented, and each event channel must accept a
 * listener. After the activity is destroyed, a real kiosk method must come back as not implemented
 * too.
 */
package br.com.melbevel.pdvmoura.elgin_shell

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.os.Build

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun everyPluginChannelAnswersAfterStart() {
        val host = PdvHost()
        val channels = listOf(
            "pdvmoura/device_info", "pdvmoura/kiosk", "pdvmoura/usb_printer", "pdvmoura/scale_serial",
            "elgin_printer_sdk/printer", "federated_sitef/methods", "br.com.melbevel.tef/cielo_lio",
            "br.com.melbevel.tef/stone", "br.com.melbevel.tef/paygo", "br.com.melbevel.tef/sitef_intent",
        )
        for (channel in channels) {
            // The reply text goes into the failure message, so a wrong answer shows what came
            // back.
            val reply = host.call(channel, "noSuchMethod")
            assertTrue("$channel: ${reply.text}", reply.notImplemented)
        }
        for (events in listOf("pdvmoura/scale_serial/events", "federated_sitef/events")) {
            assertTrue(events, host.messenger.listen(events, null, null))
        }
        host.controller.destroy()
        // isDeviceOwner answers a value while the activity lives, so a not-implemented answer here
        // shows the handler is gone after destroy.
        assertTrue(host.call("pdvmoura/kiosk", "isDeviceOwner").notImplemented)
    }

    @Test
    fun getModelReturnsBuildFields() {
        // The reply must equal exactly these five Build fields, with no extra keys.
        val reply = PdvHost().call("pdvmoura/device_info", "getModel")
        assertEquals(
            mapOf("manufacturer" to Build.MANUFACTURER, "model" to Build.MODEL, "brand" to Build.BRAND,
                "device" to Build.DEVICE, "product" to Build.PRODUCT),
            reply.value,
        )
    }
}
