package br.com.melbevel.pdvmoura.kiosk

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Canal do modo kiosk (lock task, barra de status desativada, tela acesa)
 * e do modo launcher (vira a HOME do aparelho). Sem Device Owner, só as
 * camadas que não dependem dela seguem (tela acesa e pinning).
 */
class KioskModeChannel(private val activity: Activity) : MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {

    /**
     * This runs before the properties below are initialized, so it must not touch dpm, admin or
     * prefs.
     */
    init {
        // Registra no watchdog que a UI foi aberta.
        KioskWatchdog.markUiSeen()
    }

    private val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin = ComponentName(activity, KioskAdminReceiver::class.java)
    /**
     * These prefs outlive the process: the pinning choice, launcher mode, the kiosk-locked flag
     * and the saved stay-on value.
     */
    private val prefs by lazy { activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }

    /**
     * Any exception counts as "not Device Owner", so every policy path falls back to the behaviour
     * without it.
     */
    private fun isDeviceOwner(): Boolean = try {
        dpm.isDeviceOwnerApp(activity.packageName)
    } catch (e: Exception) {
        false
    }

    /**
     * Dados para o provisionamento: pacote, componente admin (forma curta de
     * [ComponentName.flattenToShortString]), IPs IPv4 ativos, estado do ADB
     * via Wi-Fi e se o app já é Device Owner.
     */
    private fun provisioningInfo(): Map<String, Any> {
        val ips = ArrayList<String>()
        runCatching {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return@runCatching
            for (nic in interfaces.asSequence()) {
                if (!nic.isUp || nic.isLoopback) continue
                // An interface with no address list is skipped. A failure partway through keeps
                // the IPs already collected.
                for (addr in nic.inetAddresses?.asSequence() ?: continue) {
                    if (addr.isLoopbackAddress) continue
                    if (addr is Inet4Address) addr.hostAddress?.let { ips.add(it) }
                }
            }
        }.onFailure { Log.w(TAG, "provisioningInfo ips: ${it.message}") }

        val adbWifi = runCatching {
            // A missing or unreadable setting reports false.
            Settings.Global.getInt(activity.contentResolver, "adb_wifi_enabled", 0) == 1
        }.getOrDefault(false)

        return mapOf(
            "package" to activity.packageName,
            "component" to admin.flattenToShortString(),
            "ips" to ips,
            "adbWifiEnabled" to adbWifi,
            "isDeviceOwner" to isDeviceOwner(),
        )
    }

    /** Mantém a tela acesa enquanto o kiosk opera. Não depende de Device Owner. */
    private fun keepScreenOn(enabled: Boolean) {
        // Window flags are changed on the UI thread. The change is posted, so it may land after
        // this method returns.
        activity.runOnUiThread {
            runCatching {
                if (enabled) {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }.onFailure { Log.w(TAG, "FLAG_KEEP_SCREEN_ON($enabled): ${it.message}") }
        }
    }

    /**
     * Com Device Owner, liga o "Stay on while plugged in" (guardando o valor
     * anterior) e o devolve ao desligar. Sem a DO, nada muda.
     */
    private fun stayAwakeWhilePlugged(enabled: Boolean) {
        // Without Device Owner the restore branch is skipped too, so a saved value stays in prefs
        // until a later call made with Device Owner.
        if (!isDeviceOwner()) return
        runCatching {
            if (enabled) {
                // Only the first enable records the old value. A repeated lock would otherwise
                // save PLUGGED_ANY as the "previous" value and lose the original.
                if (!prefs.contains(PREF_PREVIOUS_STAY_ON)) {
                    val current = Settings.Global.getInt(
                        activity.contentResolver,
                        Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                        0,
                    )
                    prefs.edit().putInt(PREF_PREVIOUS_STAY_ON, current).apply()
                }
                dpm.setGlobalSetting(
                    admin,
                    Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                    PLUGGED_ANY.toString(),
                )
                Log.i(TAG, "STAY_ON_WHILE_PLUGGED_IN=$PLUGGED_ANY")
            } else if (prefs.contains(PREF_PREVIOUS_STAY_ON)) {
                val previous = prefs.getInt(PREF_PREVIOUS_STAY_ON, 0)
                dpm.setGlobalSetting(
                    admin,
                    Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                    previous.toString(),
                )
                // The saved value is dropped after it is restored, so the next enable records a
                // fresh one.
                prefs.edit().remove(PREF_PREVIOUS_STAY_ON).apply()
                Log.i(TAG, "STAY_ON_WHILE_PLUGGED_IN devolvido: $previous")
            }
        }.onFailure { Log.w(TAG, "STAY_ON_WHILE_PLUGGED_IN($enabled): ${it.message}") }
    }

    /**
     * O componente HOME declarado no pacote, consultado no PackageManager
     * (inclusive se estiver desabilitado) e não montado a mão.
     */
    private fun homeComponent(): ComponentName? = runCatching {
        // Only this package is searched. Disabled components must match because resignHome and a
        // declined request leave the HOME component disabled.
        val probe = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .setPackage(activity.packageName)
        val info = activity.packageManager.queryIntentActivities(
            probe,
            PackageManager.MATCH_DISABLED_COMPONENTS,
        ).firstOrNull()?.activityInfo ?: return null
        ComponentName(activity.packageName, info.name)
    }.getOrNull()

    /** Filtro completo para a preferência persistente de HOME. */
    private fun homeIntentFilter(): IntentFilter = IntentFilter(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_HOME)
        // HOME is resolved with MATCH_DEFAULT_ONLY (see isDefaultLauncher), so the persistent
        // filter also carries CATEGORY_DEFAULT.
        addCategory(Intent.CATEGORY_DEFAULT)
    }

    /** Define este app como HOME (modo totem — exige Device Owner). */
    private fun becomeHome() {
        val home = homeComponent()
        if (home == null) {
            Log.i(TAG, "HOME ignorado: o app nao declara componente de HOME")
            return
        }
        // Habilita o componente para que o sistema o considere launcher elegível.
        setHomeComponentEnabled(home, true)
        runCatching {
            dpm.addPersistentPreferredActivity(admin, homeIntentFilter(), home)
        }.onFailure { Log.w(TAG, "addPersistentPreferredActivity: ${it.message}") }
        Log.i(TAG, "HOME aplicado: $home")
    }

    /** Liga ou desliga o componente de HOME no PackageManager. */
    private fun setHomeComponentEnabled(home: ComponentName, enabled: Boolean) {
        runCatching {
            activity.packageManager.setComponentEnabledSetting(
                home,
                if (enabled) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                },
                PackageManager.DONT_KILL_APP,
            )
        }.onFailure { Log.w(TAG, "HOME enabled=$enabled: ${it.message}") }
    }

    /** Este app é o launcher padrão do aparelho hoje? */
    private fun isDefaultLauncher(): Boolean = runCatching {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val resolved = activity.packageManager.resolveActivity(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY,
        )
        // When no default is set, resolution goes to the system chooser, whose package differs, so
        // this gives false.
        resolved?.activityInfo?.packageName == activity.packageName
    }.getOrDefault(false)

    private fun pinningEnabled(): Boolean = prefs.getBoolean(PREF_PINNING, false)

    private fun isLockTaskActive(): Boolean = runCatching {
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Both screen pinning and full lock task count as active.
        am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }.getOrDefault(false)

    /** Liga ou desliga o Screen Pinning (lock task); devolve se ficou ativo. */
    private fun applyPinning(enabled: Boolean): Boolean {
        runCatching {
            if (enabled) {
                if (!isLockTaskActive()) activity.startLockTask()
            } else {
                if (isLockTaskActive()) activity.stopLockTask()
            }
        }.onFailure { Log.w(TAG, "pinning($enabled): ${it.message}") }
        // Returns the real state rather than the request, because a failed start or stop is only
        // logged.
        return isLockTaskActive()
    }

    // ---- modo launcher (HOME própria) --------------------------------

    /** O usuário pediu "virar launcher" (flag sobrevive ao processo). */
    private fun launcherModeEnabled(): Boolean = prefs.getBoolean(PREF_LAUNCHER_MODE, false)

    /**
     * Fora do kiosk, se o componente HOME está habilitado e o app já é o
     * launcher padrão, o modo launcher volta a valer.
     */
    private fun reconcileLauncherMode() {
        // This only ever turns the flag on. It is skipped while the kiosk is locked, because
        // becomeHome enables HOME by policy there and would look like a user choice.
        if (launcherModeEnabled() || prefs.getBoolean(PREF_KIOSK_LOCKED, false)) return
        val home = homeComponent() ?: return
        val enabled = runCatching {
            activity.packageManager.getComponentEnabledSetting(home) ==
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        }.getOrDefault(false)
        if (enabled && isDefaultLauncher()) {
            prefs.edit().putBoolean(PREF_LAUNCHER_MODE, true).apply()
        }
    }

    private fun launcherStatus(): Map<String, Any> {
        // Reconcile first so "launcherMode" reflects a HOME the user picked outside this app.
        reconcileLauncherMode()
        return mapOf(
            "isDeviceOwner" to isDeviceOwner(),
            "homeAvailable" to (homeComponent() != null),
            "launcherMode" to launcherModeEnabled(),
            "isDefaultLauncher" to isDefaultLauncher(),
            "pinningEnabled" to pinningEnabled(),
            "pinningChosen" to prefs.contains(PREF_PINNING),
            "pinningActive" to isLockTaskActive(),
            "kioskLocked" to prefs.getBoolean(PREF_KIOSK_LOCKED, false),
        )
    }

    /**
     * Intent para pedir a HOME: o papel HOME do RoleManager (API 29+) ou,
     * antes disso, as configurações de HOME do sistema. Nulo se o papel não
     * existe ou já é deste app.
     */
    private fun homeRequestIntent(): Intent? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = activity.getSystemService(RoleManager::class.java) ?: return null
            if (!roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) return null
            if (roleManager.isRoleHeld(RoleManager.ROLE_HOME)) return null
            return roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME)
        }
        // The settings screen returns no result, which is why launcherEnter answers "pending"
        // before API 29.
        return Intent(Settings.ACTION_HOME_SETTINGS)
    }

    /** Pede para o app virar a HOME do aparelho. */
    private fun launcherEnter(result: MethodChannel.Result) {
        val home = homeComponent()
        if (home == null) {
            result.success("unavailable")
            return
        }
        // Only one role request may be in flight. A second caller gets "unavailable".
        if (pendingLauncherResult != null) {
            result.success("unavailable")
            return
        }
        if (isDeviceOwner()) {
            // Com Device Owner a HOME é aplicada por política.
            becomeHome()
            prefs.edit().putBoolean(PREF_LAUNCHER_MODE, true).apply()
            result.success("applied")
            return
        }
        // Sem Device Owner: habilita o componente e abre a escolha de HOME
        // do próprio Android.
        setHomeComponentEnabled(home, true)
        if (isDefaultLauncher()) {
            // Já era o launcher padrão: confirma sem abrir o seletor.
            prefs.edit().putBoolean(PREF_LAUNCHER_MODE, true).apply()
            result.success("already")
            return
        }
        val intent = homeRequestIntent()
        if (intent == null) {
            // Não há como pedir a HOME: desfaz a habilitação do componente.
            setHomeComponentEnabled(home, false)
            result.success("unavailable")
            return
        }
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // A resposta chega em onActivityResult.
                pendingLauncherResult = result
                activity.startActivityForResult(intent, REQUEST_HOME_ROLE)
            } else {
                activity.startActivity(intent)
                result.success("pending")
            }
        }.onFailure {
            Log.w(TAG, "pedido de launcher: ${it.message}")
            pendingLauncherResult = null
            setHomeComponentEnabled(home, false)
            result.success("unavailable")
        }
    }

    /** Resolve o pedido de HOME quando a tela de role do Android fecha. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_HOME_ROLE) return false
        // This request code is consumed even with no waiting callback, so no other listener
        // handles it.
        val callback = pendingLauncherResult ?: return true
        pendingLauncherResult = null
        if (isDefaultLauncher()) {
            prefs.edit().putBoolean(PREF_LAUNCHER_MODE, true).apply()
            callback.success("accepted")
        } else {
            // On a decline the HOME component is disabled again, undoing what launcherEnter
            // enabled.
            homeComponent()?.let { setHomeComponentEnabled(it, false) }
            // O usuário não escolheu este app como HOME.
            prefs.edit().putBoolean(PREF_LAUNCHER_MODE, false).apply()
            callback.success("declined")
        }
        return true
    }

    private fun launcherExit(result: MethodChannel.Result) {
        // The flag is cleared even in the "kiosk_holds" case, so the next unlock resigns HOME
        // (unlock keeps HOME only while launcher mode is on).
        prefs.edit().putBoolean(PREF_LAUNCHER_MODE, false).apply()
        if (isDeviceOwner() && prefs.getBoolean(PREF_KIOSK_LOCKED, false)) {
            // O kiosk ainda está armado com Device Owner: a HOME continua com o app.
            result.success("kiosk_holds")
            return
        }
        // This also runs without Device Owner. The policy clear then fails and is only logged, but
        // the component is still disabled.
        resignHome()
        // Se o sistema ainda resolve a HOME para este app, abre a escolha de HOME.
        if (isDefaultLauncher()) {
            runCatching {
                activity.startActivity(
                    Intent(Settings.ACTION_HOME_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }.onFailure { Log.w(TAG, "HOME settings: ${it.message}") }
            result.success("choose")
        } else {
            result.success("released")
        }
    }

    /** Desfaz a HOME: limpa a preferência persistente e o componente. */
    private fun resignHome() {
        runCatching {
            // This needs Device Owner; a failure is caught so the component below is still
            // disabled.
            dpm.clearPackagePersistentPreferredActivities(admin, activity.packageName)
        }.onFailure { Log.w(TAG, "clearPackagePersistentPreferredActivities: ${it.message}") }
        val home = homeComponent() ?: return
        runCatching {
            activity.packageManager.setComponentEnabledSetting(
                home,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
        }.onFailure { Log.w(TAG, "disable HOME: ${it.message}") }
        Log.i(TAG, "HOME devolvido ao launcher do Android")
    }

    // ---- kiosk (pinning / Device Owner) ------------------------------

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // Screen Pinning: a escolha é sempre gravada, mas só aplicada com
            // o kiosk armado.
            "setPinning" -> {
                // A missing argument counts as false.
                val enabled = call.argument<Boolean>("enabled") ?: false
                prefs.edit().putBoolean(PREF_PINNING, enabled).apply()
                // The choice is stored first so a later lock applies it. Pinning is only applied
                // here if the kiosk is already locked.
                if (prefs.getBoolean(PREF_KIOSK_LOCKED, false)) {
                    activity.runOnUiThread { result.success(applyPinning(enabled)) }
                } else {
                    result.success(false)
                }
            }

            "launcherEnter" -> launcherEnter(result)

            // Dados para montar o provisionamento.
            "provisioningInfo" -> result.success(provisioningInfo())

            "isDeviceOwner" -> result.success(isDeviceOwner())

            // Sai do modo HOME sem remover a Device Owner.
            "launcherExit" -> launcherExit(result)

            // Watchdog: só arma com Device Owner; desarmar vale sempre.
            "watchdog" -> {
                // A missing argument counts as false, which disarms.
                val enabled = call.argument<Boolean>("enabled") ?: false
                if (enabled && !isDeviceOwner()) {
                    Log.i(TAG, "watchdog IGNORADO: sem Device Owner")
                    result.success(false)
                } else {
                    if (enabled) KioskWatchdog.arm(activity) else KioskWatchdog.disarm(activity)
                    result.success(enabled)
                }
            }

            // Relatório pendente do watchdog (consumido na leitura).
            "watchdogReport" -> result.success(KioskWatchdog.consumeReport(activity))

            "launcherStatus" -> result.success(launcherStatus())

            "unlock" -> {
                keepScreenOn(false)
                KioskWatchdog.disarm(activity)
                // This is cleared before the UI-thread block, so reconcileLauncherMode can act
                // again right after the unlock.
                prefs.edit().putBoolean(PREF_KIOSK_LOCKED, false).apply()
                // This is read once on the calling thread and reused inside the posted block.
                val deviceOwner = isDeviceOwner()
                activity.runOnUiThread {
                    applyPinning(false)
                    if (deviceOwner) {
                        runCatching { dpm.setStatusBarDisabled(admin, false) }
                            .onFailure { Log.w(TAG, "setStatusBarDisabled(false): ${it.message}") }
                        stayAwakeWhilePlugged(false)
                        // Em modo launcher a HOME continua com o app fora do kiosk.
                        if (!launcherModeEnabled()) {
                            resignHome()
                        }
                    }
                    Log.i(TAG, "unlock aplicado (deviceOwner=$deviceOwner)")
                    // The answer comes only after the posted block, so the caller sees the unlock
                    // as finished.
                    result.success(null)
                }
            }

            "lock" -> {
                // Own package first, duplicates removed. For example ["x", pkg] becomes [pkg,
                // "x"]; a missing list becomes [pkg].
                val allowed = (call.argument<List<String>>("allowedPackages") ?: emptyList())
                    .let { listOf(activity.packageName) + it }
                    .distinct()
                    .toTypedArray()
                // Tela acesa desde o primeiro instante do kiosk, com DO
                // ou sem (ver keepScreenOn).
                keepScreenOn(true)
                // The locked flag is set even without Device Owner, so a later setPinning takes
                // effect.
                prefs.edit().putBoolean(PREF_KIOSK_LOCKED, true).apply()

                if (!isDeviceOwner()) {
                    // Sem Device Owner: só o pinning, se escolhido.
                    val pinning = pinningEnabled()
                    Log.i(TAG, "lock sem Device Owner (immersive, pinning=$pinning)")
                    activity.runOnUiThread {
                        result.success(if (pinning) applyPinning(true) else false)
                    }
                    return
                }

                // With this package on the allowlist, startLockTask in applyPinning enters full
                // lock task mode rather than user-exitable pinning.
                runCatching { dpm.setLockTaskPackages(admin, allowed) }
                    .onFailure { Log.w(TAG, "setLockTaskPackages: ${it.message}") }
                runCatching { dpm.setStatusBarDisabled(admin, true) }
                    .onFailure { Log.w(TAG, "setStatusBarDisabled(true): ${it.message}") }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Nenhum recurso de sistema liberado no lock task.
                    runCatching {
                        dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
                    }.onFailure { Log.w(TAG, "setLockTaskFeatures: ${it.message}") }
                }
                // This is called for every lock; the saved stay-on value is kept only from the
                // first call.
                stayAwakeWhilePlugged(true)
                becomeHome()

                val pinning = pinningEnabled()
                // applyPinning roda depois dos lockTaskPackages acima.
                activity.runOnUiThread {
                    // This follows the stored choice, so a lock with pinning off stops any lock
                    // task already active.
                    val active = applyPinning(pinning)
                    Log.i(TAG, "lock aplicado (deviceOwner=true, pinning=$pinning, ativo=$active, allowed=${allowed.size})")
                    result.success(active)
                }
            }

            "clearDeviceOwner" -> {
                // The result reports whether the app was Device Owner before this call.
                val deviceOwner = isDeviceOwner()
                KioskWatchdog.disarm(activity)
                prefs.edit()
                    .putBoolean(PREF_KIOSK_LOCKED, false)
                    .putBoolean(PREF_LAUNCHER_MODE, false)
                    .apply()
                if (deviceOwner) {
                    // stopLockTask is called unconditionally here, without the isLockTaskActive
                    // check; a failure is only logged.
                    runCatching { activity.stopLockTask() }
                        .onFailure { Log.w(TAG, "stopLockTask: ${it.message}") }
                    runCatching { dpm.setStatusBarDisabled(admin, false) }
                        .onFailure { Log.w(TAG, "setStatusBarDisabled(false): ${it.message}") }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        runCatching {
                            dpm.setLockTaskFeatures(
                                admin,
                                DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS or
                                    DevicePolicyManager.LOCK_TASK_FEATURE_HOME,
                            )
                        }.onFailure { Log.w(TAG, "setLockTaskFeatures(reset): ${it.message}") }
                    }
                    // An empty allowlist means no package can enter full lock task mode after the
                    // reset.
                    runCatching { dpm.setLockTaskPackages(admin, emptyArray()) }
                        .onFailure { Log.w(TAG, "setLockTaskPackages(empty): ${it.message}") }
                    // This and resignHome must run before clearDeviceOwnerApp:
                    // stayAwakeWhilePlugged does nothing once isDeviceOwner is false, and the
                    // policy calls need the admin.
                    stayAwakeWhilePlugged(false)
                    resignHome()
                    runCatching {
                        dpm.clearDeviceOwnerApp(activity.packageName)
                    }.onFailure { Log.w(TAG, "clearDeviceOwnerApp: ${it.message}") }
                    Log.i(TAG, "Device Owner removido e políticas de kiosk resetadas")
                }
                result.success(deviceOwner)
            }

            else -> result.notImplemented()
        }
    }

    companion object {
        const val CHANNEL = "pdvmoura/kiosk"
        private const val TAG = "KioskModeChannel"
        private const val PREFS = "pdvmoura_kiosk"
        private const val PREF_PINNING = "pinning_enabled"
        private const val PREF_LAUNCHER_MODE = "launcher_mode"
        private const val PREF_KIOSK_LOCKED = "kiosk_locked"
        private const val PREF_PREVIOUS_STAY_ON = "previous_stay_on_while_plugged_in"
        /**
         * A plug-type bitmask for STAY_ON_WHILE_PLUGGED_IN: 1 | 2 | 4 = 7, meaning AC, USB and
         * wireless.
         */
        private const val PLUGGED_ANY = 7
        /**
         * This must not collide with other request codes handled by this activity's result
         * listeners.
         */
        private const val REQUEST_HOME_ROLE = 7302

        /** Callback do pedido de HOME em andamento. */
        @Volatile
        private var pendingLauncherResult: MethodChannel.Result? = null
    }
}
