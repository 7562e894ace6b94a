package br.com.melbevel.elgin_printer_sdk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import br.com.melbevel.pos_platform.printing.PrintJobGate

import com.elgin.e1.Impressora.Termica

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Plugin Flutter que conecta o `pos_platform` à impressora ELGIN interna usando
 * o SDK ELGIN (`Termica`).
 *
 * ## Fluxo
 *
 * 1. O app envia os bytes do PNG do cupom pelo method channel.
 * 2. O plugin decodifica para [Bitmap] e chama `Termica.ImprimeBitmap()` do SDK ELGIN.
 *
 * A classe [PrintJobGate] garante que, enquanto houver uma impressão em andamento,
 * nenhuma segunda chamada é despachada ao SDK.
 */
class ElginPrinterSdkPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    private companion object {
        const val TAG = "ElginPrinterSdk"

        /** Modelo da impressora passado ao SDK ao abrir a conexão. */
        const val MODEL = "M10"

        /**
         * Código de retorno do SDK ELGIN quando ainda não há comunicação com a impressora.
         * Tratado como "esperar e tentar de novo", não como erro fatal.
         */
        const val ERR_NO_COMMUNICATION = -4

        /** Tentativas de (re)impressao ao receber ERR_NO_COMMUNICATION, com intervalo entre elas. */
        const val BIND_RETRY_ATTEMPTS = 10
        const val BIND_RETRY_DELAY_MS = 300L

        /** Largura da cabeça térmica da M11 Pro, em dots. Ver [centerOnHead]. */
        const val M11_HEAD_DOTS = 576
    }

    private lateinit var channel: MethodChannel
    private var activity: Activity? = null
    private val main = Handler(Looper.getMainLooper())

    /** Conexão já bem-sucedida com o SDK ELGIN (evita reconectar a cada print). */
    @Volatile
    private var connected = false

    /**
     * Proteção de threading centralizada em [PrintJobGate]:
     *
     * - [PrintJobGate.busy] → rejeita print enquanto uma anterior está em voo.
     * - [PrintJobGate.begin] → registra o job e o [MethodChannel.Result] a responder.
     * - [PrintJobGate.consumeLateSuccess] → se um print "expirou" mas o sucesso tardio chegou
     *   (cupom já saiu), o próximo envio do MESMO conteúdo é curto-circuitado (sem reimpressão).
     */
    private val gate = PrintJobGate(TAG, "elgin_printer")

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "elgin_printer_sdk/printer")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        gate.dispose()
        closeConnection()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        Termica.setActivity(binding.activity)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        Termica.setActivity(binding.activity)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // The SDK keeps the old Activity during a configuration change, and reattaching replaces
        // it.
        activity = null
    }

    override fun onDetachedFromActivity() {
        activity = null
        try {
            Termica.setActivity(null)
        } catch (_: Throwable) {
        }
    }

    // ============ Conexão com a impressora ELGIN ============
    private fun ensureConnection(): Boolean {
        if (connected) return true
        val a = activity ?: return false
        Termica.setActivity(a)
        // Any connection the SDK still holds is closed before the open attempts, since `connected`
        // is false here even though a port may still be open.
        Termica.FechaConexaoImpressora()

        // Ordem de tentativa: modo 1 (USB) primeiro; se falhar, modo 5 (acoplado);
        // se falhar, modo 6 (interno).
        var ret = Termica.AbreConexaoImpressora(1, MODEL, "USB", 0)
        if (ret != 0) {
            Log.w(TAG, "Falha modo USB(1)=$ret, tentando modo acoplado(5)...")
            ret = Termica.AbreConexaoImpressora(5, MODEL, "", 0)
        }
        if (ret != 0) {
            Log.w(TAG, "Falha modo(5)=$ret, tentando modo interno(6)...")
            ret = Termica.AbreConexaoImpressora(6, MODEL, "", 0)
        }
        if (ret == 0) {
            Termica.InicializaImpressora()
            connected = true
            Log.d(TAG, "Conexão Elgin interna estabelecida.")
        } else {
            Log.e(TAG, "Erro ao abrir conexão com impressora interna: $ret")
        }
        return connected
    }

    private fun closeConnection() {
        try {
            Termica.FechaConexaoImpressora()
        } catch (_: Throwable) {
        }
        connected = false
    }

    // ============ Channel handling ============
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "print" -> handlePrint(call, result)
            "printerStatus" -> handleStatus(result)
            "printerCapabilities" -> handleCapabilities(result)
            else -> result.notImplemented()
        }
    }

    /** Capacidades da impressora, com larguras POR MODELO (M11 Pro ou interna padrão). */
    private fun handleCapabilities(result: MethodChannel.Result) {
        // M11 Pro: 576 dots. Demais interno: 384.
        val m11Pro = isM11Pro()
        result.success(
            mapOf(
                "supported_targets" to listOf("auto", "internal"),
                "supported_payload_types" to listOf("image"),
                "has_internal_printer" to true,
                "supports_status" to false,
                "paper_width_mm" to if (m11Pro) 80 else 58,
                "max_width_px" to if (m11Pro) M11_HEAD_DOTS else 384,
                "feed_lines" to 4,
                "sdk_name" to "elgin_printer_sdk",
            ),
        )
    }

    /** "printerStatus": informa apenas se há uma Activity disponível. */
    private fun handleStatus(result: MethodChannel.Result) {
        // This reports only whether an Activity is attached, not whether the printer answers.
        result.success(mapOf("code" to if (activity != null) "ready" else "offline"))
    }

    /** Detecta a M11 Pro pelo Build.MODEL. */
    private fun isM11Pro(): Boolean {
        // `Build.MODEL` is uppercased, so "m11" also matches. Both the hyphen and underscore
        // spellings of HM‑1005 are accepted.
        val model = (Build.MODEL ?: "").uppercase()
        return model == "HM-1005" || model == "HM_1005" || model.contains("M11")
    }

    private fun centerOnHead(source: Bitmap, headDots: Int): Bitmap {
        // An image as wide as the head or wider comes back unchanged, neither cropped nor scaled.
        if (source.width >= headDots) return source
        val painted = Bitmap.createBitmap(headDots, source.height, Bitmap.Config.ARGB_8888)
        Canvas(painted).apply {
            // Base BRANCA nas margens.
            drawColor(android.graphics.Color.WHITE)
            // The left offset uses integer division. For example, a 384‑dot cupom on 576 dots
            // starts at x=96, and a 383‑dot one starts at x=96 and leaves 97 dots on the right.
            drawBitmap(source, ((headDots - source.width) / 2).toFloat(), 0f, null)
        }
        // The caller must not touch `source` after this call, because it is recycled once copied
        // into `painted`.
        source.recycle()
        return painted
    }

    private fun handlePrint(call: MethodCall, result: MethodChannel.Result) {
        // Rejeita enquanto houver impressão em voo (ver PrintJobGate).
        if (gate.busy()) {
            // The busy check runs first, so a second call is rejected before its payload is even
            // read.
            result.error("elgin_printer.busy", "Impressão anterior ainda em andamento.", null)
            return
        }

        if (activity == null) {
            result.error("elgin_printer.no_activity", "Activity indisponível.", null)
            return
        }

        val payloadPng = call.argument<ByteArray>("data")
        if (payloadPng == null || payloadPng.isEmpty()) {
            result.error("elgin_printer.empty", "Payload de impressão vazio.", null)
            return
        }

        // Mesmo conteúdo do último print que entregou sucesso tardio após timeout — não reimprime.
        val fp = payloadPng.contentHashCode()
        if (gate.consumeLateSuccess(fp)) {
            Log.d(TAG, "handlePrint — o mesmo cupom já saiu após o timeout; sem reimprimir.")
            result.success(true)
            return
        }

        // Decode do bitmap na main thread, antes de registrar o job no gate.
        var bitmap = BitmapFactory.decodeByteArray(payloadPng, 0, payloadPng.size)
            ?: run {
                result.error("elgin_printer.decode", "Falha ao decodificar o PNG do cupom.", null)
                return
            }

        // Larguras POR MODELO (ver handleCapabilities): na M11 Pro o cupom é centralizado
        // na largura da cabeça, preservando a proporção.
        if (isM11Pro()) bitmap = centerOnHead(bitmap, M11_HEAD_DOTS)

        // A impressão roda em thread separada; o resultado é entregue ao gate na main thread.
        val feedLines = call.argument<Int>("feed_lines") ?: 4
        // The job is registered only after every synchronous check and the decode have passed, so
        // each early return above answers `result` directly and never leaves a job open in the
        // gate.
        val jobId = gate.begin(result, fp)

        Thread {
            try {
                if (!ensureConnection()) {
                    // Gate callbacks are always posted to the main thread and never run on the
                    // print thread.
                    main.post { gate.error(jobId, "elgin_printer.connect", "Não foi possível conectar à impressora interna Elgin.", null) }
                    return@Thread
                }
                Log.d(TAG, "handlePrint — bitmap ${bitmap.width}x${bitmap.height}, feed=$feedLines")
                // Imprime o BITMAP via SDK ELGIN.
                //
                // Enquanto o SDK devolver ERR_NO_COMMUNICATION, espera BIND_RETRY_DELAY_MS e
                // tenta de novo (até BIND_RETRY_ATTEMPTS vezes), mantendo a conexão aberta.
                var ret = Termica.ImprimeBitmap(bitmap)
                var tries = 0
                // This loop makes at most 1 + 10 calls and sleeps at most 10 × 300 ms = 3 s. If
                // ERR_NO_COMMUNICATION is still returned after that, it fails below as a negative
                // code.
                while (ret == ERR_NO_COMMUNICATION && tries < BIND_RETRY_ATTEMPTS) {
                    tries++
                    Thread.sleep(BIND_RETRY_DELAY_MS)
                    ret = Termica.ImprimeBitmap(bitmap)
                }
                if (tries > 0) Log.d(TAG, "ImprimeBitmap: servico pronto apos $tries espera(s) -> $ret")
                if (ret < 0) {
                    Log.e(TAG, "ImprimeBitmap falhou: $ret")
                    // Clearing the flag makes the next print go through `ensureConnection` again,
                    // which closes the port first and then reopens it.
                    connected = false
                    main.post { gate.error(jobId, "elgin_printer.error", "Erro de impressão Elgin: $ret", mapOf("code" to ret)) }
                    return@Thread
                }

                // M11 Pro: apenas avança o papel. Demais modelos: tenta Corte(feedLines) e,
                // se falhar, cai para AvancaPapel(feedLines).
                if (isM11Pro()) {
                    // When `feedLines` is zero or negative, nothing is fed.
                    if (feedLines > 0) Termica.AvancaPapel(feedLines)
                } else {
                    // An exception from `Corte` counts as -1, so the paper is still fed. `Corte`
                    // receives `feedLines` even when it is zero or negative.
                    val cutRet = try {
                        Termica.Corte(feedLines)
                    } catch (e: Throwable) {
                        Log.w(TAG, "Corte falhou: ${e.message}")
                        -1
                    }
                    if (cutRet < 0) {
                        Log.w(TAG, "Corte($feedLines) = $cutRet — so avancando o papel")
                        if (feedLines > 0) Termica.AvancaPapel(feedLines)
                    }
                }

                // A conexão fica aberta para o próximo print; closeConnection() só roda no detach.
                main.post { gate.success(jobId) }
            } catch (t: Throwable) {
                Log.e(TAG, "handlePrint — exceção: ${t.message}", t)
                // After any exception the next print reconnects from scratch.
                connected = false
                main.post { gate.error(jobId, "elgin_printer.exception", t.message, null) }
            } finally {
                // The printed bitmap is recycled on every exit path, including a connection
                // failure. When `centerOnHead` replaced it, its source was already recycled there.
                bitmap.recycle()
            }
        }.start()
    }

}
