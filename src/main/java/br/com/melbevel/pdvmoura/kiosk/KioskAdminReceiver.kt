package br.com.melbevel.pdvmoura.kiosk

import android.app.admin.DeviceAdminReceiver

/**
 * Device administrator for the PDV kiosk deployment. The receiver itself
 * does nothing; it exists so the app can be registered as a Device Owner
 * application.
 */
class KioskAdminReceiver : DeviceAdminReceiver()
