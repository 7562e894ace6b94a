package br.com.melbevel.pdvmoura.kiosk

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Receives the `WATCHDOG_TICK` alarm set up by [KioskWatchdog.schedule]
 * and relaunches the PDV activity if the UI is not alive and the breaker
 * has room. The decision logic lives in [KioskWatchdog].
 */
class KioskWatchdogReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "KioskWatchdog"
        const val ACTION_TICK = "br.com.melbevel.pdvmoura.kiosk.WATCHDOG_TICK"
    }

    // This body is short — SharedPreferences reads + a startActivity —
    // so no goAsync is needed.
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        if (intent.action != ACTION_TICK) return
        if (!KioskWatchdog.isArmed(context)) {
            // Disarmed between ticks: cancel the alarm.
            KioskWatchdog.disarm(context)
            return
        }
        // The UI signalled in this process, so nothing is done and the alarm keeps ticking.
        if (KioskWatchdog.uiSeen) return

        // Only act in Device Owner mode.
        if (!isDeviceOwner(context)) {
            // Disarm instead of polling a useless alarm forever.
            Log.w(TAG, "sem Device Owner — desarmando (nao conseguiria relancar)")
            KioskWatchdog.disarm(context)
            return
        }

        // The breaker slot is taken before the launch intent is resolved, so a missing launcher
        // activity still counts toward the cap.
        if (!KioskWatchdog.recordRelaunch(context)) return

        // NEW_TASK is required because a receiver context is not an Activity.
        val launch = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (launch == null) {
            Log.e(TAG, "sem activity de LAUNCHER no pacote — nada a relancar")
            return
        }
        try {
            context.startActivity(launch)
            Log.i(TAG, "app estava morto — relancado")
        } catch (e: Throwable) {
            // Log and let the next tick try again — the breaker slot was
            // already consumed, so a persistent failure trips the breaker.
            Log.e(TAG, "falha ao relancar: ${e.message}")
        }
    }

    /**
     * Any failure counts as "not owner", which disarms the watchdog.
     */
    private fun isDeviceOwner(context: Context): Boolean = try {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE)
            as DevicePolicyManager
        dpm.isDeviceOwnerApp(context.packageName)
    } catch (_: Throwable) { false }
}
