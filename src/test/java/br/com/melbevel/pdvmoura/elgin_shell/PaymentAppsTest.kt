/*
 * Robolectric tests of the payment channels, driven through a host that installs a fake payment
 * app and records started activities. Each test starts a call, decodes and checks the outgoing
 * intent, then answers with a callback URI or an activity result. The tests cover request
 * encoding, the mapping of answers to approved, declined or error codes, the busy and timeout
 * guards, late answers kept for recoverLastResult, and reversals.
 */
package br.com.melbevel.pdvmoura.elgin_shell

import android.app.Activity
import android.content.Intent
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentAppsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own host.
     */
    private val host = PdvHost()

    /**
     * Callback answers carry JSON as unwrapped Base64, so test answers are built the same way.
     */
    private fun b64(json: String) = Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP)

    /**
     * The last started activity is the request just sent to the payment app.
     */
    private fun sent(): Intent = host.startedActivities().last()

    /**
     * Reads one key from a reply's result map.
     */
    private fun field(reply: PdvHost.Reply, key: String) = (reply.value as Map<*, *>)[key]

    @Test
    fun cieloLioPayReverseAndRecovery() {
        val extra = mapOf("accessToken" to "tok", "clientId" to "cli", "orderId" to "o1", "cieloCode" to "c1", "authCode" to "a1")
        val sale = mapOf("merchant" to mapOf("extra" to extra), "method" to "credit", "installments" to 3,
            "amountInCents" to 1500, "couponNumber" to "42")
        // Without merchant credentials, pay fails as not configured; with them but no payment app
        // installed, it fails as device not found.
        assertEquals("cielo_lio.not_configured", host.call(CIELO, "pay", sale - "merchant").error)
        assertEquals("cielo_lio.device_not_found", host.call(CIELO, "pay", sale).error)
        host.paymentApp(true)
        assertEquals(true, host.call(CIELO, "isAvailable").value)
        // The request JSON travels Base64-encoded in the request query parameter, and the access
        // token is copied from the merchant extras.
        val pay = host.call(CIELO, "pay", sale, 0)
        val request = JSONObject(String(Base64.decode(sent().data!!.getQueryParameter("request"), 0)))
        assertEquals("CREDITO_PARCELADO_LOJA", request.getString("paymentCode"))
        assertEquals("tok", request.getString("accessToken"))
        assertTrue(host.toDart.any { it.startsWith("br.com.melbevel.tef/cielo_lio progress") })
        // While a payment waits for its answer, a second pay is refused as busy.
        assertEquals("cielo_lio.busy", host.call(CIELO, "pay", sale).error)
        val approved = b64("""{"id":"o1","payments":[{"cieloCode":"c1","authCode":"a1","brand":"visa","installments":3}]}""")
        // The callback activity finishes itself once the answer is delivered, and the nsu is the
        // payment entry's code from the approved answer.
        assertTrue(host.reply("moura-tef-cielo-lio://response?response=$approved")!!.isFinishing)
        assertEquals("approved", field(pay, "status"))
        assertEquals("c1", field(pay, "nsu"))

        // A reversal opens the payment-reversal host, and an answer with a code and reason but no
        // payments maps to declined.
        val reverse = host.call(CIELO, "reverse", sale, 0)
        assertEquals("payment-reversal", sent().data!!.host)
        host.reply("moura-tef-cielo-lio://response?response=" + b64("""{"code":1,"reason":"negada"}"""))
        assertEquals("cielo_lio.declined", reverse.error)

        // The answer arrives after the plug-in stopped waiting: it is kept for the coupon.
        val late = host.call(CIELO, "pay", sale, 0)
        // After 600000 ms of host time, the waiting pay ends as timeout. The answer that comes
        // afterwards is still stored, and recoverLastResult returns it only for the matching
        // coupon number, and null for another.
        host.advance(600_000)
        assertEquals("cielo_lio.timeout", late.error)
        host.reply("moura-tef-cielo-lio://response?response=$approved")
        assertNull(host.call(CIELO, "recoverLastResult", mapOf("couponNumber" to "7")).value)
        assertEquals("approved", field(host.call(CIELO, "recoverLastResult", mapOf("couponNumber" to "42")), "status"))
        assertTrue(host.call(CIELO, "confirm").done && host.call(CIELO, "undo").done)
    }

    @Test
    fun stonePayReverseAndRecovery() {
        host.paymentApp(true)
        // Each method maps to its own transaction_type, and only credit carries the merchant
        // installment type. Code 0 answers approved with atk as the nsu, and code 5 answers
        // declined.
        for ((method, type) in listOf("debit" to "DEBIT", "pix" to "PIX", "credit" to "CREDIT")) {
            val pay = host.call(STONE, "pay", mapOf("method" to method, "amountInCents" to 900, "installments" to 2, "couponNumber" to "9"), 0)
            val uri = sent().data!!
            assertEquals("payment-app://pay", "${uri.scheme}://${uri.host}")
            assertEquals(type, uri.getQueryParameter("transaction_type"))
            if (type == "CREDIT") {
                assertEquals("MERCHANT", uri.getQueryParameter("installment_type"))
                host.reply("moura-tef-stone://pay?code=0&atk=AT1&authorization_code=AU1")
                assertEquals("approved", field(pay, "status"))
                assertEquals("AT1", field(pay, "nsu"))
            } else {
                host.reply("moura-tef-stone://pay?code=5&message=recusada")
                assertEquals("stone.declined", pay.error)
            }
        }
        // All three calls used coupon 9, and recovery returns the last one, the approved credit,
        // not the earlier declines.
        assertEquals("approved", field(host.call(STONE, "recoverLastResult", mapOf("couponNumber" to "9")), "status"))
        // A reversal without nsu is rejected before anything is sent. With it, the nsu goes out as
        // atk, and success true or false on the cancel answer maps to approved or to the
        // reverse-declined error.
        assertEquals("stone.reverse.invalid_request", host.call(STONE, "reverse", mapOf("amountInCents" to 900)).error)
        val reverse = host.call(STONE, "reverse", mapOf("amountInCents" to 900, "nsu" to "AT1"), 0)
        assertEquals("AT1", sent().data!!.getQueryParameter("atk"))
        host.reply("moura-tef-stone://cancel?success=true&atk=AT1")
        assertEquals("approved", field(reverse, "status"))
        val declined = host.call(STONE, "reverse", mapOf("amountInCents" to 900, "nsu" to "AT1"), 0)
        host.reply("moura-tef-stone://cancel?success=false&reason=nao")
        assertEquals("stone.reverse.declined", declined.error)
    }

    @Test
    fun paygoPayConfirmsAutomaticallyAndReverse() {
        val sale = mapOf("method" to "debit", "amountInCents" to 700)
        // Before the payment app is installed, pay fails as device not found.
        assertEquals("paygo.device_not_found", host.call(PAYGO, "pay", sale).error)
        host.paymentApp(true)
        val pay = host.call(PAYGO, "pay", sale, 0)
        val request = sent()
        // The request must resolve to the host's fake payment app component.
        assertEquals(PdvHost.PAY_APP, host.app.packageManager.resolveActivity(request, 0)!!.activityInfo.let {
            android.content.ComponentName(it.packageName, it.name)
        })
        assertEquals("CARTAO_DEBITO", request.data!!.getQueryParameter("cardType"))
        // An approved answer that needs confirmation is confirmed with no Dart call: the plug-in
        // broadcasts the confirmation action, whose uri carries the answer's confirmation
        // transaction id.
        host.reply("moura-tef-paygo://payment/output?transactionResult=0&requiresConfirmation=true" +
            "&confirmationTransactionId=T1&transactionNsu=N1&authorizationCode=A1")
        assertEquals("approved", field(pay, "status"))
        assertEquals("N1", field(pay, "nsu"))
        val confirmation = shadowOf(host.app as android.app.Application).broadcastIntents.last()
        assertEquals("br.com.setis.confirmation.TRANSACTION", confirmation.action)
        assertTrue(confirmation.getStringExtra("uri")!!.contains("confirmationTransactionId=T1"))

        // Reversal needs the original nsu, date and authorization code, and fails as not
        // configured without them. A result of -1 answers declined rather than an error.
        assertEquals("paygo.not_configured", host.call(PAYGO, "reverse", sale).error)
        val reverseArgs = sale + mapOf("nsu" to "N1", "transactionDate" to "20261216",
            "merchant" to mapOf("extra" to mapOf("authorizationCode" to "A1")))
        val reverse = host.call(PAYGO, "reverse", reverseArgs, 0)
        assertEquals("CANCELAMENTO", sent().data!!.getQueryParameter("operation"))
        host.reply("moura-tef-paygo://payment/output?transactionResult=-1")
        assertEquals("declined", field(reverse, "status"))
    }

    @Test
    fun msitefPayReverseAndAdminMenu() {
        val merchant = mapOf("storeId" to "00000000", "serverAddress" to "127.0.0.1", "terminalId" to "T1", "automationCnpj" to "1")
        // A merchant without storeId fails as not configured.
        assertEquals("sitef.not_configured", host.call(MSITEF, "pay", mapOf("merchant" to merchant - "storeId", "amountInCents" to 1)).error)
        // A home-role request is left pending here: the payment's activity result must reach the
        // payment call and not this request, which resolves on its own later.
        val homeRequest = host.call("pdvmoura/kiosk", "launcherEnter", waitMs = 0)
        val pay = host.call(MSITEF, "pay", mapOf("merchant" to merchant, "method" to "debit", "amountInCents" to 1250), 0)
        // Debit goes out as modalidade 2, and an OK result with CODRESP 0 answers approved. The
        // receipts map VIA_CLIENTE to customerCopy and leave merchantCopy null when it is absent.
        assertEquals("2", sent().getStringExtra("modalidade"))
        host.activityResult(Activity.RESULT_OK, mapOf("CODRESP" to "0", "NSU_SITEF" to "N9", "VIA_CLIENTE" to "via"))
        assertEquals("approved", field(pay, "status"))
        assertFalse("m-SiTef's answer is not the HOME request's", homeRequest.done)
        host.answerHomeRole(false)
        assertEquals("declined", homeRequest.value)
        assertEquals(mapOf("merchantCopy" to null, "customerCopy" to "via"), field(pay, "receipts"))

        // The reversal date comes in year first and goes out as day, month, year in field 515 of
        // tipoCampos. A canceled result answers declined, not an error.
        val reverse = host.call(MSITEF, "reverse", mapOf("merchant" to merchant, "amountInCents" to 1250,
            "nsu" to "N9", "transactionDate" to "20261216"), 0)
        @Suppress("UNCHECKED_CAST")
        val fields = sent().getSerializableExtra("tipoCampos") as Map<String, String>
        assertEquals("16122026", fields["515"])
        host.activityResult(Activity.RESULT_CANCELED, mapOf("CODRESP" to "-2"))
        assertEquals("declined", field(reverse, "status"))

        // The admin menu goes out as modalidade 110, and an OK result answers approved.
        val admin = host.call(MSITEF, "openAdminMenu", mapOf("merchant" to merchant), 0)
        assertEquals("110", sent().getStringExtra("modalidade"))
        host.activityResult(Activity.RESULT_OK, mapOf("CODRESP" to "0"))
        assertEquals("approved", field(admin, "status"))
    }

    companion object {
        const val CIELO = "br.com.melbevel.tef/cielo_lio"
        const val STONE = "br.com.melbevel.tef/stone"
        const val PAYGO = "br.com.melbevel.tef/paygo"
        const val MSITEF = "br.com.melbevel.tef/sitef_intent"
    }
}
