package br.com.melbevel.scale_serial

import android.app.Activity
import android.os.Bundle

/**
 * Activity que se encerra imediatamente ao ser criada.
 */
class ScaleUsbAttachActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishes inside onCreate, so this Activity never displays anything.
        finish()
    }
}
