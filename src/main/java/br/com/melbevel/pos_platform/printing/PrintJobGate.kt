package br.com.melbevel.pos_platform.printing

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import io.flutter.plugin.common.MethodChannel

// ═════════════════════════════════════════════════════════════════════════════
//  Gate de impressão anti-timeout.
//
//  O gate coordena, via handshake de token, cada impressão no ciclo de vida
//  `begin` (recebe o MethodChannel.Result adiado) → `success`/`error` (resolve
//  com o outcome REAL) ou timeout (responde erro ao Dart e memoriza o sucesso
//  tardio por um TTL para a re-tentativa reportar sucesso de verdade, sem
//  "impressões fantasma").
//
//  Contém APENAS o mecanismo neutro (token/timeout/hash/late-success).
// ═════════════════════════════════════════════════════════════════════════════
internal class PrintJobGate(
    private val tag: String,
    /** Prefixo dos códigos de erro publicados ao Dart. */
    private val errorPrefix: String,
    private val timeoutMs: Long = 20_000,
    private val staleMs: Long = 120_000,
    private val lateOkTtlMs: Long = 5 * 60_000,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    // pending is nulled before each resolve, so a Result is answered at most once, by success,
    // error or timeout.
    private var pending: MethodChannel.Result? = null
    private var timeoutTask: Runnable? = null
    // Increments on every begin; callbacks and timeouts carrying an older token are ignored.
    private var generation = 0

    // These fields have no locking; the timeout runnable reads and writes them on the main looper.
    private val main = Handler(Looper.getMainLooper())

    /** Hash do cupom em impressão e instante em que ela começou. */
    private var inFlightHash: Int? = null
    private var inFlightSince = 0L

    /** Hash do cupom cujo sucesso do SDK chegou depois do timeout, e quando
     *  chegou. Erros tardios não são memorizados — ver [success]/[error]. */
    private var lateOkHash: Int? = null
    private var lateOkAt = 0L

    /** Há impressão em andamento (ou pendente)? Se a impressão em voo nunca
     *  retorna, após [staleMs] o gate libera o trabalho preso. */
    fun busy(): Boolean {
        // An unanswered Result always counts as busy; stale release only applies after a timeout
        // has already answered Dart.
        if (pending != null) return true
        if (inFlightHash == null) return false
        val stuckFor = clock() - inFlightSince
        // Example: begin at 1000 ms, busy() at 121001 ms gives 120001 > 120000, so the stuck job
        // is released.
        if (stuckFor > staleMs) {
            Log.w(tag, "Impressão em voo sem retorno há mais de ${staleMs}ms; liberando.")
            release()
            return false
        }
        return true
    }

    /** Consome (uma vez) a marca de que o SDK terminou com sucesso para este
     *  hash depois do timeout e ainda está dentro do TTL. Limpa a marca. */
    fun consumeLateSuccess(hash: Int): Boolean {
        val hit = lateOkHash
        // With the 5-minute TTL, a mark set at 10000 ms is still fresh at 310000 ms, but stale one
        // ms later.
        val fresh = clock() - lateOkAt <= lateOkTtlMs
        // Cleared on every call, even when the hash does not match, so the mark is one-shot.
        lateOkHash = null
        return hit != null && hit == hash && fresh
    }

    /** Inicia uma geração; limpa estado órfão e (re)arma o timeout. Retorna o
     *  token que os callbacks do SDK devem apresentar. */
    fun begin(result: MethodChannel.Result, hash: Int): Int {
        // Cancels the previous timer and clears the late-timeout flag from the prior job.
        release()
        generation++
        pending = result
        inFlightHash = hash
        inFlightSince = clock()
        timedOut = false
        val token = generation

        val task = Runnable {
            Log.e(tag, "TIMEOUT: sem retorno do SDK em ${timeoutMs}ms.")
            onTimeout(token)
        }
        timeoutTask = task
        main.postDelayed(task, timeoutMs)
        return token
    }

    /** Retorno do SDK: resolve o Result com sucesso — a não ser que o gate já
     *  tenha expirado o prazo, caso em que memoriza o sucesso tardio. O hash
     *  memorizado é o que permite à próxima impressão idêntica resolver em
     *  sucesso sem imprimir de novo. Ignora token de geração antiga. */
    fun success(token: Int) {
        if (token != generation) return
        cancelTimeout(); val done = inFlightHash; inFlightHash = null
        // Dart already received the timeout error, so the success is remembered for a retry of the
        // same coupon.
        if (timedOut) {
            timedOut = false
            lateOkHash = done; lateOkAt = clock()
        } else {
            pending?.let { pending = null; it.success(true) }
        }
    }

    /** Retorno do SDK com falha real: liberta o Result SEM marcar um
     *  sucesso memorizado. Falha ainda pendente resolve como erro. Ignora
     *  tokens de gerações antigas. */
    fun error(token: Int, code: String, message: String?, details: Any? = null) {
        if (token != generation) return
        cancelTimeout(); inFlightHash = null
        // A late failure records nothing, so a retry will print again.
        if (timedOut) { timedOut = false; return }
        pending?.let { p -> pending = null; p.error(code, message, details) }
    }

    /** Cancela o timeout. */
    fun dispose() {
        cancelTimeout()
    }

    private var timedOut = false

    private fun onTimeout(token: Int) {
        if (token != generation) return
        pending?.let { p ->
            pending = null
            // Set only when a Result was still pending, so late success is recorded only after
            // Dart saw the timeout.
            timedOut = true // o próximo sucesso real vira “sucesso tardio”
            p.error(
                "$errorPrefix.timeout",
                "Sem retorno do serviço de impressão (timeout).",
                null
            )
        }
    }

    private fun release() {
        cancelTimeout()
        inFlightHash = null
        timedOut = false
    }

    private fun cancelTimeout() {
        timeoutTask?.let { main.removeCallbacks(it) }
        timeoutTask = null
    }
}
