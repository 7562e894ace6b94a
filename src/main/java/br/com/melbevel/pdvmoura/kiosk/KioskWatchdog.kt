package br.com.melbevel.pdvmoura.kiosk

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log

/**
 * Maintenance watchdog for the Device Owner kiosk.
 *
 *  1) An `AlarmManager` tick that fires every [INTERVAL_MS] runs the
 *     relaunch. The alarm is owned by the system and survives process
 *     death.
 *  2) "UI is alive" is a single in-memory flag set by [markUiSeen]. A
 *     fresh process starts with the flag false.
 *  3) The tick re-checks "armed + Device Owner + UI not seen" at fire
 *     time.
 *  4) Relaunch is bounded to [MAX_PER_WINDOW] per [WINDOW_MS] as
 *     crash-loop protection.
 *  5) Every relaunch is counted in SharedPreferences; [consumeReport]
 *     drains the pending count.
 *
 * Persistence in private SharedPreferences because the counters must
 * survive process death.
 */
object KioskWatchdog {

    private const val TAG = "KioskWatchdog"

    // One tick per minute.
    const val INTERVAL_MS: Long = 60_000L

    // Circuit breaker: at most 5 relaunches per 10-minute window.
    const val MAX_PER_WINDOW: Int = 5
    /**
     * 10 × 60,000 = 600,000 ms.
     */
    const val WINDOW_MS: Long = 10L * 60_000L

    const val PREFS = "pdvmoura_kiosk"
    private const val KEY_ENABLED = "watchdog_enabled"
    private const val KEY_PENDING = "watchdog_pending"
    private const val KEY_LAST_AT = "watchdog_last_relaunch_at"
    private const val KEY_WINDOW_START = "watchdog_window_start"
    private const val KEY_WINDOW_COUNT = "watchdog_window_count"

    /**
     * Must stay constant: cancel() in disarm only matches a PendingIntent with the same request
     * code, action and target.
     */
    private const val REQUEST_CODE = 0x4B57 // 'KW'

    /**
     * True once the UI has signalled since this process started. A fresh
     * process has this flag false, so the first tick after process death
     * reads `uiSeen=false` and relaunches.
     */
    @Volatile
    var uiSeen: Boolean = false
        /**
         * Only markUiSeen writes it, and nothing resets it to false within a process.
         */
        private set

    fun markUiSeen() {
        uiSeen = true
    }

    // ── Arming ────────────────────────────────────────────────────────

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun alarms(context: Context): AlarmManager =
        context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context.applicationContext, KioskWatchdogReceiver::class.java)
            .setAction(KioskWatchdogReceiver.ACTION_TICK)
        return PendingIntent.getBroadcast(
            context.applicationContext,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    fun isArmed(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, false)

    fun arm(context: Context) {
        // The flag is stored before scheduling, so a tick that fires right away already sees the
        // watchdog armed.
        prefs(context).edit().putBoolean(KEY_ENABLED, true).apply()
        schedule(context)
        Log.i(TAG, "armado (intervalo=${INTERVAL_MS}ms)")
    }

    fun disarm(context: Context) {
        prefs(context).edit()
            .putBoolean(KEY_ENABLED, false)
            // Also clear the breaker so the next arm starts from zero.
            .remove(KEY_WINDOW_START)
            .remove(KEY_WINDOW_COUNT)
            .apply()
        try { alarms(context).cancel(pendingIntent(context)) }
        catch (e: Throwable) { Log.w(TAG, "cancel: ${e.message}") }
        Log.i(TAG, "desarmado")
    }

    /**
     * (Re)install the repeating alarm.
     */
    fun schedule(context: Context) {
        try {
            // Reusing the same PendingIntent replaces any existing alarm, so repeated calls never
            // stack ticks. Elapsed realtime ignores wall-clock changes; the first tick comes one
            // interval from now.
            alarms(context).setRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVAL_MS,
                INTERVAL_MS,
                pendingIntent(context),
            )
        } catch (e: Throwable) {
            Log.w(TAG, "setRepeating: ${e.message}")
        }
    }

    // ── Tick-fire decision (called from the BroadcastReceiver) ────────

    /**
     * Bookkeeping for a relaunch about to happen — bumps the counters,
     * enforces the circuit breaker, and returns whether the relaunch is
     * allowed to proceed.
     */
    fun recordRelaunch(context: Context): Boolean {
        val p = prefs(context)
        val now = System.currentTimeMillis()
        val windowStart = p.getLong(KEY_WINDOW_START, 0L)
        // The window is restarted when none exists (0), more than WINDOW_MS has passed, or the
        // wall clock moved back before windowStart.
        val inWindow = windowStart != 0L && now - windowStart <= WINDOW_MS && now >= windowStart
        // This is the count before this attempt; in a fresh window it starts from 0.
        val windowCount = if (inWindow) p.getInt(KEY_WINDOW_COUNT, 0) else 0
        // Counters are bumped even when the breaker refuses, so a blocked attempt still shows up
        // in the report and in windowCount.
        p.edit()
            .putLong(KEY_WINDOW_START, if (inWindow) windowStart else now)
            .putInt(KEY_WINDOW_COUNT, windowCount + 1)
            .putInt(KEY_PENDING, p.getInt(KEY_PENDING, 0) + 1)
            .putLong(KEY_LAST_AT, now)
            .apply()
        // Counts 0–4 pass, so five relaunches are allowed. The sixth call sees 5, stores 6 and is
        // refused until 10 minutes after windowStart.
        if (windowCount >= MAX_PER_WINDOW) {
            Log.w(
                TAG,
                "teto atingido: ${windowCount + 1} reaberturas em " +
                    "${WINDOW_MS / 60_000} min — segurando ate a janela virar " +
                    "(provavel loop de crash)",
            )
            return false
        }
        return true
    }

    /**
     * Report the watchdog counters and reset the pending relaunch count.
     */
    fun consumeReport(context: Context): Map<String, Any> {
        val p = prefs(context)
        val pending = p.getInt(KEY_PENDING, 0)
        val lastAt = p.getLong(KEY_LAST_AT, 0L)
        val windowCount = p.getInt(KEY_WINDOW_COUNT, 0)
        val armed = p.getBoolean(KEY_ENABLED, false)
        // Only the pending count is drained; lastAt and the window counters persist.
        p.edit().remove(KEY_PENDING).apply()
        return mapOf(
            "relaunches" to pending,
            "lastRelaunchAt" to lastAt,
            "windowCount" to windowCount,
            "armed" to armed,
        )
    }
}
