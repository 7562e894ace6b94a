package br.com.melbevel.pdvmoura.kiosk

import android.app.Activity
import android.os.Bundle
import android.util.Log

/**
 * Minimal HOME-category activity whose only job is to bring the POS UI to
 * the front.
 *
 * `finish()` is called immediately after launch so the activity never holds
 * up a visible transition.
 */
class KioskHomeActivity : Activity() {

    companion object {
        private const val TAG = "KioskHomeActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bring the UI to the foreground via the package's launcher activity.
        val launch =
            packageManager
                .getLaunchIntentForPackage(packageName)
                ?: run {
                    // Returning without finish() keeps this activity on screen instead of leaving
                    // HOME empty.
                    Log.e(TAG, "sem activity de LAUNCHER no pacote — HOME sem destino")
                    return
                }
        try {
            startActivity(launch)
        } catch (e: Throwable) {
            Log.e(TAG, "falha ao abrir a activity principal: ${e.message}")
            // The activity also stays open here when the launch fails.
            return
        }
        // Reached only after a successful start, so the UI is already on its way up.
        finish()
    }
}
