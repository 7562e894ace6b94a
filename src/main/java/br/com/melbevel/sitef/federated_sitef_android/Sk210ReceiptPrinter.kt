/*
 * Prints a batch of receipt strings on a Gertec easylayer printer and answers one Flutter
 * method-channel result for the whole batch. print checks the input, stores the job in the shared
 * pending fields and sends the first receipt. Each printer success callback then moves the current
 * receipt through a TEXT, FEED, CUT step sequence before going on to the next receipt. Every
 * printer command arms one main-thread timeout, which success, error or dispose clears. A non-null
 * pendingPrintResult marks a running job.
 */
package br.com.melbevel.sitef.federated_sitef_android

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import br.com.gertec.easylayer.printer.Alignment
import br.com.gertec.easylayer.printer.CutType
import br.com.gertec.easylayer.printer.Printer
import br.com.gertec.easylayer.printer.PrinterError
import br.com.gertec.easylayer.printer.TextFormat
import io.flutter.plugin.common.MethodChannel

internal class Sk210ReceiptPrinter(
    private val activity: Activity,
) : Printer.Listener, TefReceiptPrinter {

    /**
     * Non-null while a job runs; print and onPrinterSuccessful use it as the busy flag.
     */
    private var pendingPrintResult: MethodChannel.Result? = null
    private var sk210Printer: Printer? = null
    private var pendingPrintReceipts: List<String> = emptyList()
    private var pendingPrintIndex = 0
    private var pendingPrintFontSize: Int = 18
    private var pendingPrintFeed: Int = 4
    private var pendingPrintCut: Boolean = true
    /**
     * The command the printer is working on for the current receipt; it decides the next command
     * on success.
     */
    private var pendingPrintStep: Sk210PrintStep = Sk210PrintStep.TEXT
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun print(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        // Only one job runs at a time, and a second call is rejected at once rather than queued.
        if (pendingPrintResult != null) {
            result.error(
                "sk210_print_busy",
                "Ja existe uma impressao SK210 em andamento.",
                null,
            )
            return
        }

        // Non-string entries and blank strings are dropped, so ["A", "", 3, "B"] prints two
        // receipts.
        val receipts = arguments
            .stringList("receipts")
            .filter { it.isNotBlank() }

        if (receipts.isEmpty()) {
            result.error("sk210_empty_receipts", "Nenhum comprovante recebido para imprimir.", null)
            return
        }

        // State is stored before the printer is obtained so that the failure handler below can
        // answer this result.
        pendingPrintResult = result
        pendingPrintReceipts = receipts
        pendingPrintIndex = 0
        pendingPrintFontSize = arguments.int("fontSize", 18)
        pendingPrintFeed = arguments.int("feedAfterEachReceipt", 4)
        pendingPrintCut = arguments.boolean("cutAfterEachReceipt", true)

        // Exceptions from getInstance or printNextSk210Receipt are reported as sk210_unavailable.
        runCatching {
            sk210Printer = Printer.getInstance(activity, this)
            printNextSk210Receipt()
        }.onFailure { error ->
            finishSk210PrintWithError(
                "sk210_unavailable",
                error.message ?: "Impressora SK210 indisponivel.",
            )
        }
    }

    override fun dispose() {
        // Removes a pending timeout so it cannot fire after disposal; the held result is dropped
        // without an answer.
        mainHandler.removeCallbacksAndMessages(null)
        pendingPrintResult = null
        pendingPrintReceipts = emptyList()
        sk210Printer = null
    }

    override fun onPrinterSuccessful(printerRequestId: Int) {
        Log.d(
            TAG,
            "sk210 print success requestId=$printerRequestId " +
                "index=$pendingPrintIndex step=$pendingPrintStep",
        )
        // A success that arrives after the job was answered (timeout, error, dispose) moves nothing.
        if (pendingPrintResult == null) return
        // Clears the timeout of the finished command; the next command arms a new one.
        mainHandler.removeCallbacksAndMessages(null)
        continueSk210PrintAfterSuccess()
    }

    override fun onPrinterError(printerError: PrinterError) {
        finishSk210PrintWithError("sk210_print_error", "Erro da impressora SK210: $printerError")
    }

    private fun continueSk210PrintAfterSuccess() {
        val printer = sk210Printer ?: run {
            finishSk210PrintWithError("sk210_unavailable", "Impressora SK210 nao inicializada.")
            return
        }

        // With feed 4 and cut true, a receipt goes TEXT, scrollPaper(4), cutPaper, then the index
        // advances; with feed 0 and cut false it advances right after the text.
        when (pendingPrintStep) {
            Sk210PrintStep.TEXT -> {
                if (pendingPrintFeed > 0) {
                    pendingPrintStep = Sk210PrintStep.FEED
                    scheduleSk210Timeout()
                    printer.scrollPaper(pendingPrintFeed)
                    return
                }
                if (pendingPrintCut) {
                    pendingPrintStep = Sk210PrintStep.CUT
                    scheduleSk210Timeout()
                    printer.cutPaper(CutType.PAPER_FULL_CUT)
                    return
                }
            }

            Sk210PrintStep.FEED -> {
                if (pendingPrintCut) {
                    pendingPrintStep = Sk210PrintStep.CUT
                    scheduleSk210Timeout()
                    printer.cutPaper(CutType.PAPER_FULL_CUT)
                    return
                }
            }

            // CUT is always the last step, so control falls through to the next receipt.
            Sk210PrintStep.CUT -> Unit
        }

        pendingPrintIndex += 1
        // Once every receipt is printed, the result gets true and the job is cleared.
        if (pendingPrintIndex >= pendingPrintReceipts.size) {
            pendingPrintResult?.success(true)
            pendingPrintResult = null
            pendingPrintReceipts = emptyList()
            return
        }

        printNextSk210Receipt()
    }

    private fun printNextSk210Receipt() {
        val printer = sk210Printer ?: throw IllegalStateException("Impressora SK210 nao inicializada.")
        val receipt = pendingPrintReceipts.getOrNull(pendingPrintIndex)
            ?: throw IllegalStateException("Comprovante SK210 fora da fila de impressao.")
        // Reset to TEXT so that the text's success callback starts the feed and cut steps for this
        // receipt.
        pendingPrintStep = Sk210PrintStep.TEXT
        scheduleSk210Timeout()
        val format = TextFormat().apply {
            fontSize = pendingPrintFontSize
            alignment = Alignment.LEFT
            isBold = false
        }
        printer.printText(format, receipt)
    }

    private fun scheduleSk210Timeout() {
        // Clearing all callbacks restarts the 12-second window for each command rather than for
        // the whole job.
        mainHandler.removeCallbacksAndMessages(null)
        mainHandler.postDelayed(
            {
                finishSk210PrintWithError(
                    "sk210_print_timeout",
                    "Tempo limite de impressao SK210 excedido.",
                )
            },
            SK210_PRINT_TIMEOUT_MS,
        )
    }

    /**
     * A call with no pending job only logs, because the result is null-checked.
     */
    private fun finishSk210PrintWithError(code: String, message: String) {
        Log.e(TAG, "$code: $message")
        mainHandler.removeCallbacksAndMessages(null)
        // Index and step are not reset here; print resets the index and printNextSk210Receipt
        // resets the step.
        pendingPrintResult?.error(code, message, null)
        pendingPrintResult = null
        pendingPrintReceipts = emptyList()
    }

    // Accepts both Int and Long, as numbers from the method channel may arrive as either.
    private fun Map<String, Any?>.int(key: String, fallback: Int): Int =
        when (val value = this[key]) {
            is Int -> value
            is Long -> value.toInt()
            else -> fallback
        }

    /**
     * A missing key, null or any non-Boolean value yields the fallback.
     */
    private fun Map<String, Any?>.boolean(key: String, fallback: Boolean): Boolean =
        this[key] as? Boolean ?: fallback

    private fun Map<String, Any?>.stringList(key: String): List<String> {
        val list = this[key] as? List<*> ?: return emptyList()
        return list.mapNotNull { it as? String }
    }

    companion object {
        /**
         * Timeout in milliseconds for each printer command.
         */
        private const val SK210_PRINT_TIMEOUT_MS = 12000L
        private const val TAG = "FederatedSitef"
    }

    /**
     * Steps run in this order for each receipt; FEED and CUT are skipped when disabled.
     */
    private enum class Sk210PrintStep {
        TEXT,
        FEED,
        CUT,
    }
}
