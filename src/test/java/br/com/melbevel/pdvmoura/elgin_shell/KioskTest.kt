/*
 * Robolectric tests of the kiosk channel, driven through a host that can grant or revoke
 * device-owner status, answer the home-role request, press Home, fire the watchdog alarm and
 * advance time. Each test checks the channel's answers together with the side effects on the
 * device policy manager, the window flags, shared preferences and the home activity's enabled
 * state.
 */
package br.com.melbevel.pdvmoura.elgin_shell

import android.app.admin.DeviceAdminInfo
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.WindowManager
import br.com.melbevel.pdvmoura.kiosk.KioskAdminReceiver
import br.com.melbevel.pdvmoura.kiosk.KioskHomeActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KioskTest {
    /**
     * JUnit builds a new instance for each test, so every test starts with its own host and clean
     * state.
     */
    private val host = PdvHost()
    private val admin = ComponentName(host.app, KioskAdminReceiver::class.java)
    private val dpm = host.app.getSystemService(DevicePolicyManager::class.java)!!
    /**
     * Lock saves a setting here and unlock removes it, which the device-owner test checks by key.
     */
    private val prefs = host.app.getSharedPreferences("pdvmoura_kiosk", Context.MODE_PRIVATE)

    private fun kiosk(method: String, arguments: Any? = null) = host.call("pdvmoura/kiosk", method, arguments)

    /**
     * Reads one key from the launcherStatus map.
     */
    private fun status(key: String) = (kiosk("launcherStatus").value as Map<*, *>)[key]

    /**
     * True while the activity's window carries FLAG_KEEP_SCREEN_ON.
     */
    private fun screenOn() = host.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    /**
     * True only when the home activity is explicitly enabled; the default state counts as off.
     */
    private fun homeEnabled() = host.app.packageManager.getComponentEnabledSetting(
        ComponentName(host.app, KioskHomeActivity::class.java)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED

    @Test
    fun lockAndUnlockWithoutDeviceOwner() {
        // Without device owner, lock still turns the screen flag on. Once pinning is enabled,
        // unlock clears the flag and pinningActive but keeps pinningEnabled, and the next lock
        // answers true.
        assertEquals(false, kiosk("setPinning").value)
        assertEquals(false, kiosk("lock").value)
        assertTrue(screenOn())
        assertEquals(true, kiosk("setPinning", mapOf("enabled" to true)).value)
        assertEquals(true, status("pinningActive"))
        assertEquals(null, kiosk("unlock").value)
        assertFalse(screenOn())
        assertEquals(false, status("pinningActive"))
        assertEquals(true, status("pinningEnabled"))
        assertEquals(true, kiosk("lock").value)
    }

    @Test
    fun lockAndUnlockWithDeviceOwner() {
        host.deviceOwner(true)
        // The app's own package is put first in the lock-task list, ahead of the packages the
        // caller passed.
        assertEquals(false, kiosk("lock", mapOf("allowedPackages" to listOf("x", host.app.packageName))).value)
        assertArrayEquals(arrayOf(host.app.packageName, "x"), dpm.getLockTaskPackages(admin))
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_NONE, dpm.getLockTaskFeatures(admin))
        // Lock saves the previous stay-on setting and enables the home activity; unlock removes
        // the saved value and disables it again.
        assertTrue(prefs.contains("previous_stay_on_while_plugged_in"))
        assertTrue(homeEnabled())
        assertEquals(true, kiosk("setPinning", mapOf("enabled" to true)).value)
        kiosk("unlock")
        assertFalse(prefs.contains("previous_stay_on_while_plugged_in"))
        assertFalse(homeEnabled())
        assertEquals(false, status("kioskLocked"))
    }

    @Test
    fun launcherEnterAndExit() {
        // The first launcherEnter is left waiting, and a second one meanwhile answers unavailable.
        // Declining the home role answers declined and leaves the home activity disabled.
        val first = host.call("pdvmoura/kiosk", "launcherEnter", waitMs = 0)
        assertFalse(first.done)
        assertEquals("unavailable", kiosk("launcherEnter").value)
        host.answerHomeRole(false)
        assertEquals("declined", first.value)
        assertFalse(homeEnabled())
        // Accepting the role makes later enters answer already, and launcherExit answers released
        // and clears launcherMode.
        val second = host.call("pdvmoura/kiosk", "launcherEnter", waitMs = 0)
        host.answerHomeRole(true)
        assertEquals("accepted", second.value)
        assertEquals("already", kiosk("launcherEnter").value)
        assertEquals(true, status("launcherMode"))
        assertEquals(true, status("isDefaultLauncher"))
        assertEquals("released", kiosk("launcherExit").value)
        assertEquals(false, status("launcherMode"))

        // With device owner, enter is applied directly, and while the kiosk is locked,
        // launcherExit answers kiosk_holds.
        host.deviceOwner(true)
        assertEquals("applied", kiosk("launcherEnter").value)
        kiosk("lock")
        assertEquals("kiosk_holds", kiosk("launcherExit").value)
    }

    @Test
    fun homePressedBringsTheAppToFront() {
        // Before launcher mode, pressing Home yields no activity. Once entered, the home activity
        // finishes itself and exactly one start of MainActivity follows.
        assertEquals(null, host.pressHome())
        host.deviceOwner(true)
        kiosk("launcherEnter")
        // Clears earlier recorded starts, which the later single() and isEmpty() checks rely on.
        host.startedActivities()
        val home = host.pressHome()!!
        assertTrue(home is KioskHomeActivity && home.isFinishing)
        assertEquals(MainActivity::class.java.name, host.startedActivities().single().component!!.className)
    }

    @Test
    fun adminReceiverIsTheDeviceAdmin() {
        val intent = Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(host.app.packageName)
        // Exactly one receiver must answer the device-admin-enabled broadcast; it must be guarded
        // by BIND_DEVICE_ADMIN and its metadata must parse to the admin component.
        val receiver = host.app.packageManager.queryBroadcastReceivers(intent, PackageManager.GET_META_DATA).single()
        assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, receiver.activityInfo.permission)
        assertEquals(admin, DeviceAdminInfo(host.app, receiver).component)
    }

    @Test
    fun provisioningAndClearDeviceOwner() {
        // clearDeviceOwner answers false while the app is not owner. When it is owner, clearing it
        // also drops the kiosk lock and disables the home activity.
        val info = kiosk("provisioningInfo").value as Map<*, *>
        assertEquals(host.app.packageName, info["package"])
        assertEquals(admin.flattenToShortString(), info["component"])
        assertEquals(false, info["isDeviceOwner"])
        assertEquals(false, kiosk("clearDeviceOwner").value)
        host.deviceOwner(true)
        assertEquals(true, kiosk("isDeviceOwner").value)
        kiosk("lock")
        assertEquals(true, kiosk("clearDeviceOwner").value)
        assertEquals(false, kiosk("isDeviceOwner").value)
        assertFalse(homeEnabled())
        assertEquals(false, status("kioskLocked"))
    }

    @Test
    fun watchdogRelaunchesWithItsBreaker() {
        // Arming the watchdog needs device owner. In the same process an alarm starts nothing.
        // After a new process, six alarms give five starts, so the sixth is held back. After ten
        // minutes plus one millisecond, a further alarm starts the app again.
        assertEquals(false, kiosk("watchdog", mapOf("enabled" to true)).value)
        host.deviceOwner(true)
        assertEquals(true, kiosk("watchdog", mapOf("enabled" to true)).value)
        host.startedActivities()
        host.fireWatchdogAlarm()
        assertTrue(host.startedActivities().isEmpty())
        host.newProcess()
        repeat(6) { host.fireWatchdogAlarm() }
        assertEquals(5, host.startedActivities().size)
        host.advance(10 * 60_000 + 1)
        host.fireWatchdogAlarm()
        assertEquals(1, host.startedActivities().size)
        // The first read shows 7 relaunches while armed, and the second shows 0, so reading the
        // report resets the count.
        val report = kiosk("watchdogReport").value as Map<*, *>
        assertEquals(7, report["relaunches"])
        assertEquals(true, report["armed"])
        assertEquals(0, (kiosk("watchdogReport").value as Map<*, *>)["relaunches"])
        // Losing device owner disarms the watchdog at its next alarm.
        host.deviceOwner(false)
        host.fireWatchdogAlarm()
        assertEquals(false, (kiosk("watchdogReport").value as Map<*, *>)["armed"])
    }
}
