/*
 * Drives card-payment sessions through CliSiTef for a Flutter method channel, turning channel
 * argument maps into CliSiTef calls and returning status maps that carry a snapshot of the
 * controller's state. After a start call that passes this controller as listener, CliSiTef calls
 * back into onData once per step. Each step becomes an event map sent through emitEvent, and the
 * controller either continues the transaction itself or waits for the app to answer through
 * continueTransaction. onTransactionResult ends the flow with a result event. Per-transaction
 * fields are cleared before every start and read back by captureRawData.
 */
package br.com.melbevel.sitef.federated_sitef_android

import android.app.Activity
import android.content.Context
import android.util.Log
import br.com.softwareexpress.sitef.android.CliSiTef
import br.com.softwareexpress.sitef.android.ICliSiTefListener
import io.flutter.plugin.common.MethodChannel
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Core of the SiTef bridge.
 *
 * Everything that touches [CliSiTef] lives here: configuration, transaction lifecycle,
 * pending resolution, administrative commands and the routing of [onData] callbacks into
 * events. Activity access and event emission are injected by the caller.
 *
 * There is no internal locking; do not invoke the same instance from multiple threads
 * simultaneously.
 */
internal class SitefTransactionController(
    private val applicationContext: Context,
    private val activityProvider: () -> Activity?,
    private val emitEvent: (Map<String, Any?>) -> Unit,
) : ICliSiTefListener {

    /**
     * Holds the log tag and the two values used by the reachability probe that runs before
     * configuration.
     */
    companion object {
        private const val TAG = "FederatedSitef"

        /**
         * Default SiTef TCP port used when the host string does not contain one.
         */
        private const val DEFAULT_SITEF_PORT = 4096

        /**
         * Connection timeout in milliseconds for the reachability probe.
         */
        private const val SITEF_CONNECT_TIMEOUT_MS = 4000
    }

    /**
     * Mutable because rebuildCliSiTef swaps in a new instance on every configure call, so code
     * elsewhere must always reach the current session through this field and never keep its own
     * copy of it.
     */
    private var clisitef = CliSiTef(applicationContext)
    /**
     * Text from command 4, cleared by command 14 and by resetTransactionState; resolvedTitle
     * prefers it over the header when titling menus and inputs.
     */
    private var currentTitle: String = ""
    /**
     * Text from command 15, cleared by command 16; it is used as a title only when currentTitle is
     * blank.
     */
    private var currentHeader: String = ""
    /**
     * Kept across operations so that resolvePendingTransaction can fall back to it when the caller
     * sends no additionalParameters; it is also copied into every rawData map.
     */
    private var lastAdditionalParameters: String = ""
    /**
     * Buffer, code and stage of the latest onTransactionResult; they stay null or empty until the
     * first result after a reset.
     */
    private var lastResultBuffer: String = ""
    private var lastResultCode: Int? = null
    private var lastResultStage: Int? = null
    /**
     * Every fieldId reported with command 0, keyed by its decimal string; a later value for the
     * same field overwrites the earlier one, and insertion order is kept.
     */
    private val resultFields = linkedMapOf<String, String>()
    /**
     * Receipt texts keyed "customer" for field 121 and "merchant" for field 122, filled by
     * storeResultField.
     */
    private val receiptFields = linkedMapOf<String, String>()
    /**
     * Describes the last requested operation and its arguments for rawData; finishTransaction adds
     * a key to it instead of replacing it.
     */
    private var lastOperationContext: LinkedHashMap<String, Any?> = linkedMapOf()
    /**
     * Created lazily by printSk210Receipts and reused afterwards; dispose releases it and sets it
     * back to null.
     */
    private var receiptPrinter: TefReceiptPrinter? = null

    /**
     * Validates the arguments, probes the host, then recreates the CliSiTef session and configures
     * it. A missing sitefIp, storeId or terminalId throws IllegalArgumentException before any
     * state changes. A status code of 0 counts as success; any other code yields a message such as
     * "configuration_failed_-5".
     */
    fun configure(arguments: Map<String, Any?>): Map<String, Any?> {
        val additionalParameters = arguments.string("additionalParameters")
        val sitefIp = arguments.requiredString("sitefIp")
        val storeId = arguments.requiredString("storeId")
        val terminalId = arguments.requiredString("terminalId")
        // Saved before the reachability probe, so even an aborted configure leaves these
        // parameters and the context in rawData.
        lastAdditionalParameters = additionalParameters
        lastOperationContext = linkedMapOf(
            "operation" to "configure",
            "sitefIp" to sitefIp,
            "storeId" to storeId,
            "terminalId" to terminalId,
            "additionalParameters" to additionalParameters,
        )
        // An unreachable host returns statusCode -1 without touching the existing CliSiTef
        // instance.
        if (!isSitefReachable(sitefIp)) {
            Log.w(TAG, "configure aborted: SiTef unreachable ip=$sitefIp")
            return resultMap(statusCode = -1, isSuccess = false, message = "sitef_unreachable")
        }
        // Must come before setActivity and configure, because it replaces clisitef and the new
        // instance is the one that has to receive both calls.
        rebuildCliSiTef()
        // requireActivity throws IllegalStateException when no Activity is attached; this happens
        // after the rebuild, so the old session is already torn down.
        clisitef.setActivity(requireActivity())
        Log.i(
            TAG,
            "configure requested ip=$sitefIp storeId=$storeId terminalId=$terminalId params=$additionalParameters",
        )
        val statusCode = clisitef.configure(
            sitefIp,
            storeId,
            terminalId,
            additionalParameters,
        )
        Log.i(TAG, "configure finished statusCode=$statusCode")
        return resultMap(
            statusCode = statusCode,
            isSuccess = statusCode == 0,
            message = if (statusCode == 0) "configured" else "configuration_failed_$statusCode",
        )
    }

    /**
     * Starts a sale with this controller as listener. Only status 10000 counts as a successful
     * start; the outcome arrives later through onData and onTransactionResult. The Activity is
     * required before any state is cleared, so a missing Activity leaves the previous
     * transaction's fields intact.
     */
    fun startTransaction(arguments: Map<String, Any?>): Map<String, Any?> {
        clisitef.setActivity(requireActivity())
        // Clears title, header, result and receipt data left over from the previous session so
        // that events and rawData reflect only this transaction.
        resetTransactionState()
        lastOperationContext = linkedMapOf(
            "operation" to "startTransaction",
            "functionId" to arguments.requiredInt("functionId"),
            "amount" to arguments.requiredString("amount"),
            "taxInvoiceNumber" to arguments.requiredString("taxInvoiceNumber"),
            "taxInvoiceDate" to arguments.requiredString("taxInvoiceDate"),
            "taxInvoiceTime" to arguments.requiredString("taxInvoiceTime"),
            "operatorCode" to arguments.requiredString("operatorCode"),
            "restrictions" to arguments.string("restrictions"),
            "additionalParameters" to arguments.string("additionalParameters"),
        )
        // additionalParameters is recorded in the context but is not passed to CliSiTef here; only
        // the eight arguments shown reach the native call.
        val statusCode = clisitef.startTransaction(
            this,
            arguments.requiredInt("functionId"),
            arguments.requiredString("amount"),
            arguments.requiredString("taxInvoiceNumber"),
            arguments.requiredString("taxInvoiceDate"),
            arguments.requiredString("taxInvoiceTime"),
            arguments.requiredString("operatorCode"),
            arguments.string("restrictions"),
        )
        // Updated only after the start call returns, so an exception from requiredInt or
        // requiredString leaves the previous value in place.
        lastAdditionalParameters = arguments.string("additionalParameters")
        Log.i(
            TAG,
            "startTransaction finished statusCode=$statusCode functionId=${arguments.requiredInt("functionId")} amount=${arguments.requiredString("amount")}",
        )
        // rawData is captured now, so it holds the context and an empty result set and no onData
        // output yet.
        return resultMap(
            statusCode = statusCode,
            isSuccess = statusCode == 10000,
            message = if (statusCode == 10000) "transaction_started" else "transaction_start_failed",
        )
    }

    /**
     * Same flow as startTransaction, except that the three invoice arguments come from the
     * original* keys and the messages read refund_started or refund_start_failed.
     */
    fun startRefund(arguments: Map<String, Any?>): Map<String, Any?> {
        clisitef.setActivity(requireActivity())
        resetTransactionState()
        lastOperationContext = linkedMapOf(
            "operation" to "startRefund",
            "functionId" to arguments.requiredInt("functionId"),
            "amount" to arguments.requiredString("amount"),
            "originalTaxInvoiceNumber" to arguments.requiredString("originalTaxInvoiceNumber"),
            "originalTaxInvoiceDate" to arguments.requiredString("originalTaxInvoiceDate"),
            "originalTaxInvoiceTime" to arguments.requiredString("originalTaxInvoiceTime"),
            "operatorCode" to arguments.requiredString("operatorCode"),
            "restrictions" to arguments.string("restrictions"),
            "additionalParameters" to arguments.string("additionalParameters"),
        )
        val statusCode = clisitef.startTransaction(
            this,
            arguments.requiredInt("functionId"),
            arguments.requiredString("amount"),
            arguments.requiredString("originalTaxInvoiceNumber"),
            arguments.requiredString("originalTaxInvoiceDate"),
            arguments.requiredString("originalTaxInvoiceTime"),
            arguments.requiredString("operatorCode"),
            arguments.string("restrictions"),
        )
        lastAdditionalParameters = arguments.string("additionalParameters")
        return resultMap(
            statusCode = statusCode,
            isSuccess = statusCode == 10000,
            message = if (statusCode == 10000) "refund_started" else "refund_start_failed",
        )
    }

    /**
     * Answers the prompt that is pending from onData; a missing "data" sends an empty string. It
     * is needed only after events for which requiresAppResponse returned true, because onData
     * continues every other step by itself.
     */
    fun continueTransaction(arguments: Map<String, Any?>) {
        clisitef.continueTransaction(arguments.string("data"))
    }

    /**
     * Best-effort teardown of native resources owned by this controller. Safe to call multiple
     * times.
     */
    fun dispose() {
        // Each step is wrapped separately, so a failure in abort or closePinPad does not stop the
        // later steps; the printer is released even if the session calls throw.
        runCatching { clisitef.abortTransaction(-1) }
        runCatching { clisitef.closePinPad() }
        runCatching { receiptPrinter?.dispose() }
        receiptPrinter = null
    }

    /**
     * The reason must arrive as an Int; any other type, or no value at all, falls back to -1.
     */
    fun abortTransaction(arguments: Map<String, Any?>) {
        clisitef.abortTransaction((arguments["reason"] as? Int) ?: -1)
    }

    /**
     * Confirms or undoes the current transaction, sending 1 when "confirm" is true and 0 otherwise
     * (absent or non-Boolean means 0). Status 0 counts as success.
     */
    fun finishTransaction(arguments: Map<String, Any?>): Map<String, Any?> {
        val confirm = (arguments["confirm"] as? Boolean) ?: false
        val confirmFlag = if (confirm) 1 else 0
        // Added to the existing context rather than replacing it, so rawData still shows the
        // operation that started this transaction.
        lastOperationContext["finishConfirm"] = confirmFlag
        val statusCode = clisitef.finishTransaction(confirmFlag)
        return resultMap(
            statusCode = statusCode,
            isSuccess = statusCode == 0,
            message = if (statusCode == 0) "finished" else "finish_failed",
        )
    }

    /**
     * Settles a transaction identified by invoice number, date and time, using the
     * finishTransaction overload that takes this controller as listener. Unlike the start methods,
     * it neither clears state nor sets the Activity, and status 0 counts as success.
     */
    fun resolvePendingTransaction(arguments: Map<String, Any?>): Map<String, Any?> {
        val confirm = (arguments["confirm"] as? Boolean) ?: false
        val confirmFlag = if (confirm) 1 else 0
        lastOperationContext = linkedMapOf(
            "operation" to "resolvePendingTransaction",
            "confirm" to confirmFlag,
            "taxInvoiceNumber" to arguments.requiredString("taxInvoiceNumber"),
            "taxInvoiceDate" to arguments.requiredString("taxInvoiceDate"),
            "taxInvoiceTime" to arguments.requiredString("taxInvoiceTime"),
            "additionalParameters" to arguments.string("additionalParameters", lastAdditionalParameters),
        )
        // When the caller omits additionalParameters, the value saved by the last configure or
        // start call is used.
        val statusCode = clisitef.finishTransaction(
            this,
            confirmFlag,
            arguments.requiredString("taxInvoiceNumber"),
            arguments.requiredString("taxInvoiceDate"),
            arguments.requiredString("taxInvoiceTime"),
            arguments.string("additionalParameters", lastAdditionalParameters),
        )
        return resultMap(
            statusCode = statusCode,
            isSuccess = statusCode == 0,
            message = if (statusCode == 0) "pending_resolved" else "pending_resolution_failed",
        )
    }

    /**
     * Returns the raw count from CliSiTef; note that date is passed before number, the reverse of
     * the order used for the other invoice arguments.
     */
    fun getPendingTransactions(arguments: Map<String, Any?>): Int =
        clisitef.getQttPendingTransactions(
            arguments.requiredString("taxInvoiceDate"),
            arguments.requiredString("taxInvoiceNumber"),
        )

    /**
     * Starts a session with function 110, amount "0" and empty invoice fields; the menu itself
     * then comes through onData. Status 10000 counts as success.
     */
    fun openAdministrativeMenu(): Map<String, Any?> {
        clisitef.setActivity(requireActivity())
        resetTransactionState()
        lastOperationContext = linkedMapOf("operation" to "openAdministrativeMenu")
        val statusCode = clisitef.startTransaction(
            this,
            110,
            "0",
            "",
            "",
            "",
            "",
            "",
        )
        return resultMap(
            statusCode = statusCode,
            isSuccess = statusCode == 10000,
            message = if (statusCode == 10000) "administrative_menu_requested" else "administrative_menu_failed",
        )
    }

    /**
     * Same shape as openAdministrativeMenu but with function 121, and with trace_* messages.
     */
    fun sendTrace(): Map<String, Any?> {
        clisitef.setActivity(requireActivity())
        resetTransactionState()
        lastOperationContext = linkedMapOf("operation" to "sendTrace")
        val statusCode = clisitef.startTransaction(
            this,
            121,
            "0",
            "",
            "",
            "",
            "",
            "",
        )
        return resultMap(
            statusCode = statusCode,
            isSuccess = statusCode == 10000,
            message = if (statusCode == 10000) "trace_requested" else "trace_request_failed",
        )
    }

    /**
     * Replies through the MethodChannel result instead of returning a map. If
     * createTefReceiptPrinter yields null, or a LinkageError is thrown while the printer is
     * created or printing, the call ends with the error code "sk210_unavailable". Any other
     * exception propagates to the caller.
     */
    fun printSk210Receipts(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        val activity = requireActivity()
        try {
            // The printer is cached only when creation succeeds, so a null result is retried on
            // the next call.
            val printer = receiptPrinter ?: createTefReceiptPrinter(activity)?.also {
                receiptPrinter = it
            }
            if (printer == null) {
                result.error("sk210_unavailable", "Este terminal nao imprime comprovante pelo plugin de TEF.", null)
                return
            }
            printer.print(arguments, result)
        } catch (error: LinkageError) {
            Log.e(TAG, "Impressora do TEF indisponivel neste device: ${error.message}")
            result.error("sk210_unavailable", "Impressora SK210 indisponivel neste dispositivo.", null)
        }
    }

    /**
     * Probes the SiTef host with a single TCP connection attempt, so [configure] can fail
     * fast when the host is unreachable.
     */
    private fun isSitefReachable(rawHost: String): Boolean {
        val (host, port) = parseHostPort(rawHost)
        if (host.isBlank()) return false
        // Any exception, including a timeout after SITEF_CONNECT_TIMEOUT_MS or a failed DNS
        // lookup, becomes false; use closes the socket after a successful connect.
        return runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), SITEF_CONNECT_TIMEOUT_MS)
            }
            true
        }.getOrElse { error ->
            Log.w(TAG, "SiTef reachability check failed for $host:$port -> ${error.message}")
            false
        }
    }

    /**
     * Accepts values like "192.168.0.10", "192.168.0.10:4096" or "http://host:4096" and
     * returns the host + port pair, defaulting to [DEFAULT_SITEF_PORT] when omitted.
     */
    private fun parseHostPort(rawHost: String): Pair<String, Int> {
        // Only the scheme prefix and trailing slashes are removed; any path after the host stays
        // part of the host string.
        val cleaned = rawHost
            .trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .trimEnd('/')
        // lastIndexOf is used so that the port is taken from the final colon.
        val colonIndex = cleaned.lastIndexOf(':')
        if (colonIndex in 1 until cleaned.length - 1) {
            val host = cleaned.substring(0, colonIndex)
            val port = cleaned.substring(colonIndex + 1).toIntOrNull()
            // A non-numeric or out-of-range port, such as "host:70000", also falls through, and
            // the whole string is kept as the host.
            if (port != null && port in 1..65535) {
                return host to port
            }
        }
        return cleaned to DEFAULT_SITEF_PORT
    }

    /**
     * Runs once per step that CliSiTef reports. It maps the command to an event type, emits the
     * event, and then either continues the session at once or leaves it paused until the app calls
     * continueTransaction.
     */
    override fun onData(
        currentStage: Int,
        command: Int,
        fieldId: Int,
        minLength: Int,
        maxLength: Int,
        input: ByteArray,
    ) {
        // The step's text is read from clisitef.buffer, not from the input parameter; a null
        // buffer becomes an empty string.
        val buffer = clisitef.buffer.orEmpty()
        // Computed before the event is built, because it decides both the event type for commands
        // 19, 20, 22, 23 and 37 and whether this method continues the session itself.
        val requiresAppResponse = requiresAppResponse(command, buffer, maxLength)
        Log.d(TAG, "onData stage=$currentStage command=$command fieldId=$fieldId min=$minLength max=$maxLength bufferLength=${buffer.length}")
        // Commands 1–3 and 11–13 carry the same target values, cashier, customer and both, and the
        // second group adds "clear". Commands that are not listed become plain progress events.
        val event = when (command) {
            1 ->
                messageEvent(currentStage, command, fieldId, buffer, "cashier")

            2 ->
                messageEvent(currentStage, command, fieldId, buffer, "customer")

            3 ->
                messageEvent(currentStage, command, fieldId, buffer, "both")

            11 ->
                clearMessageEvent(currentStage, command, fieldId, buffer, "cashier")

            12 ->
                clearMessageEvent(currentStage, command, fieldId, buffer, "customer")

            13 ->
                clearMessageEvent(currentStage, command, fieldId, buffer, "both")

            // The title is stored before the event is emitted, so later menu and input events in
            // this session pick it up through resolvedTitle.
            4 -> {
                currentTitle = buffer
                progressEvent(currentStage, command, fieldId, buffer)
            }

            14 -> {
                currentTitle = ""
                progressEvent(currentStage, command, fieldId, buffer)
            }

            15 -> {
                currentHeader = buffer
                progressEvent(currentStage, command, fieldId, buffer)
            }

            16 -> {
                currentHeader = ""
                progressEvent(currentStage, command, fieldId, buffer)
            }

            // Only surfaced as a confirmation when a manual answer is required.
            19, 20, 22, 23, 37 ->
                if (requiresAppResponse) confirmationEvent(currentStage, command, fieldId, buffer)
                else progressEvent(currentStage, command, fieldId, buffer)

            // Menus always wait for the app, because requiresAppResponse returns true for 21.
            21 ->
                menuEvent(currentStage, command, fieldId, buffer)

            // Each of these commands yields an input event and pauses the session until the app
            // replies.
            29, 30, 31, 32, 33, 34, 35, 41 ->
                inputEvent(currentStage, command, fieldId, buffer, minLength, maxLength)

            50 ->
                qrCodeEvent(currentStage, command, fieldId, buffer)

            51 ->
                qrCodeRemovedEvent(currentStage, command, fieldId, buffer)

            52 ->
                messageEvent(currentStage, command, fieldId, buffer, "qr_code")

            // Command 0 carries a result field; resultDataEvent stores it before the event is
            // built.
            0 ->
                resultDataEvent(currentStage, command, fieldId, buffer)

            else -> progressEvent(currentStage, command, fieldId, buffer)
        }
        // The event is always emitted before any automatic continue, so the app sees every step in
        // the order CliSiTef reported it.
        emitEvent(event)
        // Steps that need no answer are acknowledged with an empty string; calling
        // continueTransaction here as well as from the app would answer the same step twice.
        if (!requiresAppResponse) {
            clisitef.continueTransaction("")
        }
    }

    /**
     * Records the outcome for later rawData snapshots and emits a result event carrying every
     * field collected so far; the state is kept until the next reset.
     */
    override fun onTransactionResult(currentStage: Int, resultCode: Int) {
        lastResultStage = currentStage
        lastResultCode = resultCode
        lastResultBuffer = clisitef.buffer.orEmpty()
        Log.i(TAG, "onTransactionResult stage=$currentStage resultCode=$resultCode bufferLength=${lastResultBuffer.length}")
        // command and fieldId are fixed to 0 so that this event has the same keys as the onData
        // events.
        emitEvent(
            mapOf(
                "type" to "result",
                "stage" to currentStage,
                "command" to 0,
                "fieldId" to 0,
                "buffer" to (clisitef.buffer.orEmpty()),
                "resultCode" to resultCode,
                "resultFields" to resultFields.toMap(),
            ),
        )
    }

    /**
     * Throws IllegalStateException when activityProvider returns null.
     */
    private fun requireActivity(): Activity =
        activityProvider() ?: error("Activity indisponivel.")

    /**
     * Called only from configure. The old session is aborted and its pin pad closed, with failures
     * ignored, before the replacement is created, and the per-transaction fields are then cleared.
     */
    private fun rebuildCliSiTef() {
        // Tear down the previous native session before creating a fresh one.
        runCatching { clisitef.abortTransaction(-1) }
        runCatching { clisitef.closePinPad() }
        clisitef = CliSiTef(applicationContext)
        resetTransactionState()
    }

    /**
     * Field 121 is labelled the customer receipt and every other field reaching here (only 122)
     * the merchant one; "content" repeats the buffer.
     */
    private fun receiptEvent(stage: Int, command: Int, fieldId: Int, buffer: String): Map<String, Any?> =
        mapOf(
            "type" to "receipt",
            "stage" to stage,
            "command" to command,
            "fieldId" to fieldId,
            "buffer" to buffer,
            "receiptType" to if (fieldId == 121) "customer" else "merchant",
            "content" to buffer,
        )

    /**
     * Fields 121 and 122 become receipt events, and every other field becomes a progress event
     * tagged with resultFieldId.
     */
    private fun resultDataEvent(stage: Int, command: Int, fieldId: Int, buffer: String): Map<String, Any?> {
        storeResultField(fieldId, buffer)
        return when (fieldId) {
            121,
            122 -> receiptEvent(stage, command, fieldId, buffer)

            else -> mapOf(
                "type" to "progress",
                "stage" to stage,
                "command" to command,
                "fieldId" to fieldId,
                "buffer" to buffer,
                "resultFieldId" to fieldId,
            )
        }
    }

    private fun messageEvent(stage: Int, command: Int, fieldId: Int, buffer: String, target: String): Map<String, Any?> =
        mapOf(
            "type" to "message",
            "stage" to stage,
            "command" to command,
            "fieldId" to fieldId,
            "buffer" to buffer,
            "target" to target,
        )

    private fun clearMessageEvent(
        stage: Int,
        command: Int,
        fieldId: Int,
        buffer: String,
        target: String,
    ): Map<String, Any?> =
        mapOf(
            "type" to "message",
            "stage" to stage,
            "command" to command,
            "fieldId" to fieldId,
            "buffer" to buffer,
            "target" to target,
            "clear" to true,
        )

    /**
     * Options come from splitting the buffer on semicolons and dropping blank entries. Example:
     * "1:Credito;2:Debito;" gives ["1:Credito", "2:Debito"].
     */
    private fun menuEvent(stage: Int, command: Int, fieldId: Int, buffer: String): Map<String, Any?> =
        mapOf(
            "type" to "menu",
            "stage" to stage,
            "command" to command,
            "fieldId" to fieldId,
            "buffer" to buffer,
            "title" to resolvedTitle(),
            "options" to buffer.split(';').filter { it.isNotBlank() },
        )

    /**
     * The accept and decline labels are fixed text; the app sends its answer back through
     * continueTransaction.
     */
    private fun confirmationEvent(stage: Int, command: Int, fieldId: Int, buffer: String): Map<String, Any?> =
        mapOf(
            "type" to "confirmation",
            "stage" to stage,
            "command" to command,
            "fieldId" to fieldId,
            "buffer" to buffer,
            "acceptLabel" to "Continuar",
            "declineLabel" to "Cancelar",
        )

    /**
     * minLength and maxLength are passed through unchanged from onData so that the app can check
     * the entry before answering.
     */
    private fun inputEvent(
        stage: Int,
        command: Int,
        fieldId: Int,
        buffer: String,
        minLength: Int,
        maxLength: Int,
    ): Map<String, Any?> =
        mapOf(
            "type" to "input",
            "stage" to stage,
            "command" to command,
            "fieldId" to fieldId,
            "buffer" to buffer,
            "title" to resolvedTitle(),
            "inputType" to when (command) {
                // Commands 41 and 33 share the password type; command 30 falls through to "text".
                41,
                33 -> "password"

                32 -> "track"
                31 -> "check"
                34 -> "currency"
                35 -> "barcode"
                29 -> "internal"
                else -> "text"
            },
            "minLength" to minLength,
            "maxLength" to maxLength,
        )

    private fun qrCodeEvent(stage: Int, command: Int, fieldId: Int, buffer: String): Map<String, Any?> =
        mapOf(
            "type" to "qr_code",
            "stage" to stage,
            "command" to command,
            "fieldId" to fieldId,
            "buffer" to buffer,
            "payload" to buffer,
        )

    private fun qrCodeRemovedEvent(stage: Int, command: Int, fieldId: Int, buffer: String): Map<String, Any?> =
        mapOf(
            "type" to "qr_code_removed",
            "stage" to stage,
            "command" to command,
            "fieldId" to fieldId,
            "buffer" to buffer,
        )

    private fun progressEvent(stage: Int, command: Int, fieldId: Int, buffer: String): Map<String, Any?> =
        mapOf(
            "type" to "progress",
            "stage" to stage,
            "command" to command,
            "fieldId" to fieldId,
            "buffer" to buffer,
        )

    /**
     * Example: with title "" and header "VENDA", the result is "VENDA". A title that contains only
     * spaces counts as blank.
     */
    private fun resolvedTitle(): String {
        return when {
            currentTitle.isNotBlank() -> currentTitle
            currentHeader.isNotBlank() -> currentHeader
            else -> ""
        }
    }

    /**
     * Every public status map has these four keys; rawData is built at call time from the current
     * controller state.
     */
    private fun resultMap(statusCode: Int, isSuccess: Boolean, message: String): Map<String, Any?> =
        mapOf(
            "statusCode" to statusCode,
            "isSuccess" to isSuccess,
            "message" to message,
            "rawData" to captureRawData(statusCode, message),
        )

    /**
     * lastAdditionalParameters and lastOperationContext are not cleared here, because the start
     * methods set them themselves.
     */
    private fun resetTransactionState() {
        currentTitle = ""
        currentHeader = ""
        lastResultCode = null
        lastResultStage = null
        lastResultBuffer = ""
        resultFields.clear()
        receiptFields.clear()
    }

    /**
     * Every field is recorded by its id; the two receipt ids are also copied under readable keys.
     */
    private fun storeResultField(fieldId: Int, buffer: String) {
        resultFields[fieldId.toString()] = buffer
        when (fieldId) {
            121 -> receiptFields["customer"] = buffer
            122 -> receiptFields["merchant"] = buffer
        }
    }

    /**
     * toMap copies the collections, so later changes to the live fields do not show up in a status
     * map that has already been returned.
     */
    private fun captureRawData(statusCode: Int, message: String): Map<String, Any?> =
        linkedMapOf(
            "statusCode" to statusCode,
            "message" to message,
            "buffer" to clisitef.buffer.orEmpty(),
            "lastAdditionalParameters" to lastAdditionalParameters,
            "operationContext" to lastOperationContext.toMap(),
            "lastResultCode" to lastResultCode,
            "lastResultStage" to lastResultStage,
            "lastResultBuffer" to lastResultBuffer,
            "resultFields" to resultFields.toMap(),
            "receipts" to receiptFields.toMap(),
        )

    /**
     * Only a String value is accepted; null, a missing key or another type throws
     * IllegalArgumentException naming the key.
     */
    private fun Map<String, Any?>.requiredString(key: String): String =
        this[key] as? String ?: throw IllegalArgumentException("Parametro obrigatorio ausente: $key")

    /**
     * A missing or non-String value gives the fallback, which is empty by default.
     */
    private fun Map<String, Any?>.string(key: String, fallback: String = ""): String =
        this[key] as? String ?: fallback

    /**
     * Int and Long are both accepted; toInt keeps only the low 32 bits of a Long outside the Int
     * range.
     */
    private fun Map<String, Any?>.requiredInt(key: String): Int =
        when (val value = this[key]) {
            is Int -> value
            is Long -> value.toInt()
            else -> throw IllegalArgumentException("Parametro inteiro obrigatorio ausente: $key")
        }

    /**
     * Decides whether a step pauses for the app. Input commands and menu 21 always pause.
     * Confirmation-style commands pause only when ConfirmationClassifier, given the buffer and
     * maxLength, says so. Every other command, including 22, is continued automatically by onData.
     */
    private fun requiresAppResponse(command: Int, buffer: String, maxLength: Int): Boolean =
        when (command) {
            29, 30, 31, 32, 33, 34, 35 -> true

            41 -> true

            19, 20, 23 ->
                requiresManualConfirmation(buffer, maxLength)

            37 ->
                requiresManualPinpadConfirmation(buffer, maxLength)

            21 -> true

            else -> false
        }

    /**
     * Thin delegate used for commands 19, 20 and 23.
     */
    private fun requiresManualConfirmation(buffer: String, maxLength: Int): Boolean =
        ConfirmationClassifier.requiresManualConfirmation(buffer, maxLength)

    /**
     * Thin delegate used for command 37 only.
     */
    private fun requiresManualPinpadConfirmation(buffer: String, maxLength: Int): Boolean =
        ConfirmationClassifier.requiresManualPinpadConfirmation(buffer, maxLength)
}
