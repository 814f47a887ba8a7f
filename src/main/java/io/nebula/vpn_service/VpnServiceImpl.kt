/*
 * Runs the VPN as an Android VpnService. Each command intent in onStartCommand is handed to a
 * background coroutine, which calls start, restart or stop. These drive a state machine kept in
 * the companion object: DISCONNECTED, then CONNECTING, then CONNECTED; REASSERTING while a config
 * is reloaded; DISCONNECTING while stopping. Every change is broadcast to the app's own package.
 * start reads a JSON settings file, sets up libbox, creates a BoxService and feeds it the core
 * config named by core_path. stopService tears this down in reverse. A power and screen receiver
 * forwards device events to the running BoxService.
 */
package io.nebula.vpn_service

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import io.sentry.Hint
import io.sentry.IScope
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import io.sentry.protocol.User
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * getConnections at the bottom is the NotificationCallback member. Everything else is driven by
 * the Android service lifecycle callbacks and the intents handled in onStartCommand.
 */
class VpnServiceImpl : VpnService(), NotificationCallback {

    /**
     * Companion fields are process-wide and survive onDestroy, so static callers can query state
     * and connections. A later instance in the same process also reuses values such as
     * configFilePath.
     */
    companion object {
        /**
         * STOP, START and RESTART are actions this service accepts. START_RESULT, STATE, LOG and
         * STOPED are actions it broadcasts, always restricted to the app's own package with
         * setPackage.
         */
        const val ACTION_STOP = "vpn.service.STOP"
        const val ACTION_START = "vpn.service.START"
        const val ACTION_START_RESULT = "vpn.service.START_RESULT"
        const val ACTION_STATE = "vpn.service.STATE"
        const val ACTION_LOG = "vpn.service.log"
        const val ACTION_RESTART = "vpn.service.RESTART"
        const val ACTION_STOPED = "vpn.service.STOPED"
        const val wakeLockTAG = "vpn_service:vpn"
        /**
         * Resolved inside filesDir by serviceFile and used as the default settings path.
         */
        const val service_file_name = "service.json"

        @SuppressLint("StaticFieldLeak")
        var boxService: BoxService? = null

        @SuppressLint("StaticFieldLeak")
        private var notification: VpnNotification? = null
        /**
         * Created lazily in startService and detached and closed in stopService, so each start
         * after a stop gets a fresh wrapper with a new VpnService.Builder.
         */
        private var platformInterface: PlatformInterfaceWrapper? = null
        /**
         * Held only while the settings enable wake_lock. startWakeLock never creates a second lock
         * while one is stored here.
         */
        private var wakeLock: PowerManager.WakeLock? = null
        /**
         * Path of the settings JSON. It comes from the START extra or defaults to
         * filesDir/service.json, and it is not cleared on stop, so a later START without an extra
         * reuses the last path.
         */
        private var configFilePath: String? = null
        /**
         * Every assignment is followed by broadcastState. That broadcast carries no payload, so
         * listeners read the value back through getCurrentState or isRunning.
         */
        private var state = VpnState.DISCONNECTED
        private var closeId = 0
        /**
         * Set before Sentry setup runs, so setup is attempted at most once per process even if it
         * throws or finds an empty DSN.
         */
        private var sentryInitialized = false

        // 内部配置方法
        private fun configureSentryOptions(
            dsn: String,
            release: String,
            context: Context,
            options: SentryOptions
        ) {
            options.dsn = dsn
            options.release = release
            options.isDebug = IsDebug(context)
            // Sentry sends whatever beforeSendEvent returns; a null return would drop the event.
            options.setBeforeSend { event: SentryEvent, hint: Hint ->
                beforeSendEvent(event, hint)
            }
        }

        private fun beforeSendEvent(event: SentryEvent, hint: Hint): SentryEvent {
            // 发送错误日志到 Sentry 之前，可以在这里添加崩溃日志信息
            return event
        }

        /**
         * Every Sentry event is attributed to the libbox device id, both as the user id and as the
         * "did" tag. It is also tagged as coming from this Kotlin side and with the libbox core
         * version.
         */
        private fun configureSentryScope(did: String, scope: IScope) {
            val user = User()
            user.id = did
            scope.user = user
            scope.setTag("did", did)
            scope.setTag("from", "kotlin")
            scope.setTag("core_version", Libbox.version())
        }

        /**
         * Returns "{}" when no service is running or the service returns null, so callers always
         * get parseable JSON. rank is passed through unchanged.
         */
        fun getConnections(rank: Boolean): String {
            return boxService?.getConnections(rank) ?: "{}"
        }

        fun getCurrentState(): VpnState {
            return state
        }

        /**
         * DISCONNECTING counts as running. stop leaves the state there until stopOnDestory sets
         * DISCONNECTED during onDestroy, so this stays true until the service instance is actually
         * destroyed.
         */
        fun isRunning(): Boolean {
            return state == VpnState.CONNECTING ||
                    state == VpnState.CONNECTED ||
                    state == VpnState.REASSERTING ||
                    state == VpnState.DISCONNECTING
        }

        @Suppress("DEPRECATION")
        fun isServiceRuning(ctx: Context?): Boolean {
            val className = VpnServiceImpl::class.java.name
            try {
                val packageName = ctx?.packageName
                val manager = ctx?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                    if (service.service.packageName == packageName && service.service.className == className) {
                        return service.started
                    }
                }
            } catch (_: Exception) {}
            return false
        }
    }

    /**
     * Each event runs on a new IO coroutine so onReceive returns immediately. boxService is read
     * when the coroutine runs, so events arriving after stopService are no-ops. Entering device
     * idle mode pauses the service; leaving it wakes it.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            writeLog("onReceive " + intent.action + "\n")
            when (intent.action) {
                PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED -> {
                    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                    if (pm.isDeviceIdleMode) {
                        CoroutineScope(Dispatchers.IO).launch {
                            boxService?.pause()
                        }
                    } else {
                        CoroutineScope(Dispatchers.IO).launch {
                            boxService?.wake()
                        }
                    }
                }

                Intent.ACTION_SCREEN_ON -> CoroutineScope(Dispatchers.IO).launch {
                    boxService?.screenOn()
                }

                Intent.ACTION_SCREEN_OFF -> CoroutineScope(Dispatchers.IO).launch {
                    boxService?.screenOff()
                }

                Intent.ACTION_USER_PRESENT -> CoroutineScope(Dispatchers.IO).launch {
                    boxService?.userPresent()
                }
            }
        }
    }

    /**
     * Per instance, so onDestroy unregisters only what this instance's onCreate registered.
     */
    private var receiverRegistered = false


    /**
     * An empty err means success. Every failure path in start, startService and reloadService
     * sends a descriptive message, and each successful start or reload sends "".
     */
    private fun broadcastStartResult(err: String) {
        val intent = Intent(ACTION_START_RESULT)
        intent.setPackage(packageName)
        intent.putExtra("err", err)
        sendBroadcast(intent)
    }

    private fun broadcastState() {
        val intent = Intent(ACTION_STATE)
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    /**
     * Sent only from stopOnDestory, i.e. only once the service instance is being destroyed.
     */
    private fun broadcastStoped() {
        val intent = Intent(ACTION_STOPED)
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    /**
     * Pushes the current core config into the already running BoxService without recreating it.
     * The settings file is re-read each time, so a changed core_path or wake_lock takes effect.
     * Unlike startService, it skips the prepare check, Libbox.setup, the network monitor and the
     * platform interface. The wake lock follows the new setting in both directions, acquiring or
     * releasing it.
     */
    private fun reloadService(actionByWhere: String): Boolean {
        val service = boxService
        if (service == null) {
            writeLog("reloadService[$actionByWhere]: boxService is null")
            broadcastStartResult("vpn reloadService[$actionByWhere]: boxService is null")
            return false
        }
        try {
            if (configFilePath.isNullOrEmpty()) {
                writeLog("reloadService[$actionByWhere]: config path is empty")
                broadcastStartResult("vpn reloadService[$actionByWhere]: config path is empty")
                return false
            }
            // readText throws if the file is missing. The outer catch reports that to Sentry and
            // broadcasts it with the stack trace.
            val config = File(configFilePath!!).readText()
            if (config.isBlank()) {
                writeLog("reloadService[$actionByWhere]: config[$configFilePath] file content is empty")
                broadcastStartResult("vpn reloadService[$actionByWhere]: config[$configFilePath] file content is empty")
                return false
            }

            val json = JSONObject(config)
            val wakeLock = json.optBoolean("wake_lock", false)

            // getString throws JSONException when core_path is absent, which also ends in the
            // outer catch.
            val corePath = json.getString("core_path")
            val coreFile = File(corePath)
            val fileBytes = coreFile.readBytes()
            val fileLength = coreFile.length()
            // readBytes and length are separate filesystem reads, so a file rewritten between them
            // can differ. For example, 1000 bytes read and a length of 1200 aborts the reload
            // instead of loading a partial config.
            if (fileBytes.size.toLong() != fileLength) {
                writeLog("reloadService[$actionByWhere]: core config file read was truncated, expected length: $fileLength, actual length: ${fileBytes.size}")
                broadcastStartResult("vpn reloadService[$actionByWhere]: core config file read was truncated, expected length: $fileLength, actual length: ${fileBytes.size}")
                return false
            }
            try {
                // Decodes with the platform default charset, UTF-8 on Android. Failures here are
                // broadcast but, unlike the outer catch, not sent to Sentry.
                service.reload(String(fileBytes))
            } catch (e: Exception) {
                writeLog("reloadService[$actionByWhere]: newService start exception:$e")
                broadcastStartResult("vpn reloadService[$actionByWhere]: newService start exception: $e")
                return false
            } catch (e: Throwable) {
                writeLog("reloadService[$actionByWhere]: newService start throwable:$e")
                broadcastStartResult("vpn reloadService[$actionByWhere]: newService start throwable: $e")
                return false
            }
            // The success result is broadcast before the wake lock is adjusted.
            broadcastStartResult("")
            if (wakeLock) {
                startWakeLock()
            } else {
                stopWakeLock()
            }
            return true


        } catch (e: Exception) {
            Sentry.captureException(e)
            writeLog("reloadService[$actionByWhere]: exception: $e \n${e.stackTrace.joinToString("\n")}")
            broadcastStartResult("vpn reloadService[$actionByWhere]: exception: $e \n${e.stackTrace.joinToString("\n")}")
            return false
        } catch (t: Throwable) {
            Sentry.captureException(t)
            writeLog("reloadService[$actionByWhere]: throwable: $t")
            broadcastStartResult("vpn reloadService[$actionByWhere]: throwable: $t")
            return false
        }
    }

    /**
     * Only acts from CONNECTED. In any other state it returns false without a broadcast.
     * REASSERTING keeps isRunning true during the reload. A failed reload falls through to stop,
     * which tears down the service and stops it.
     */
    private fun restart(actionByWhere: String, triggeredByApp: Boolean? = null): Boolean {
        writeLog("restart[$actionByWhere]")
        if (state != VpnState.CONNECTED) return false
        state = VpnState.REASSERTING
        broadcastState()
        if (!reloadService(actionByWhere)) {
            stop(actionByWhere, triggeredByApp)
            return false
        } else {
            state = VpnState.CONNECTED
            broadcastState()
            return true
        }
    }

    /**
     * Skipped when IsDebug returns true. Libbox.sentryInit receives configFilePath, so start
     * assigns the path before calling this. An empty DSN leaves Sentry uninitialized for the rest
     * of the process, because the flag is already set.
     */
    private fun sentryInit() {
        if (!IsDebug(this@VpnServiceImpl) && !sentryInitialized) {
            sentryInitialized = true
            Libbox.sentryInit(configFilePath)
            val dsn = Libbox.sentryGetDsn()
            if (dsn.isNotEmpty()) {
                val did = Libbox.sentryGetDid()
                val sentryRelease = Libbox.sentryGetRelease()
                // Inside this lambda, this is the service itself, passed as the Context for the
                // debug flag.
                Sentry.init { options: SentryOptions ->
                    configureSentryOptions(dsn, sentryRelease, this, options)
                }
                Sentry.configureScope { scope: IScope ->
                    configureSentryScope(did, scope)
                }
            }
        }
    }

    /**
     * Accepts only DISCONNECTED. A START that arrives after stop but before onDestroy finds
     * DISCONNECTING and is rejected with a bad-state result. Sentry setup errors are only logged
     * and never block the start. Any failure after CONNECTING routes through stop, so the service
     * ends in DISCONNECTING and calls stopSelf. Starts run one at a time, so two START commands
     * cannot both pass the state check.
     */
    @Synchronized
    private fun start(actionByWhere: String, triggeredByApp: Boolean? = null): Boolean {
        writeLog("start[$actionByWhere]")
        if (state != VpnState.DISCONNECTED) {
            writeLog("start[$actionByWhere]: bad state $state")
            broadcastStartResult("vpn start[$actionByWhere]: bad state $state")
            return false
        }
        state = VpnState.CONNECTING
        broadcastState()
        // 清理上一次的 boxService
        stopService(actionByWhere)
        @Suppress("KotlinConstantConditions")
        try {
            // Only falls back to the default file when neither the START extra nor an earlier run
            // supplied a path.
            if (configFilePath == null || configFilePath == "") {
                configFilePath =
                    serviceFilePath()
            }
            sentryInit()
            // 清理完毕，可以开始正常的启动流程了
        } catch (e: Exception) {
            writeLog("start[$actionByWhere]: sentryInit exception: $e \n${e.stackTrace.joinToString("\n")}")
        }
        try {
            Libbox.setMemoryLimit(true)
            // startService has already broadcast the reason, so this path only stops.
            if (!startService(actionByWhere)) {
                stop(actionByWhere, triggeredByApp)
                return false
            }
            state = VpnState.CONNECTED
            broadcastState()
            writeLog("start[$actionByWhere]: done")
            return true
        } catch (e: Exception) {
            // Reached mainly by Libbox.setMemoryLimit, since startService catches its own errors
            // and returns false.
            writeLog("start[$actionByWhere]: exception: $e \n${e.stackTrace.joinToString("\n")}")
            broadcastStartResult("vpn start[$actionByWhere]: exception: $e\n${e.stackTrace.joinToString("\n")}")
            stop(actionByWhere, triggeredByApp)
            return false
        } catch (t: Throwable) {
            writeLog("start[$actionByWhere]: throwable: $t")
            broadcastStartResult("vpn start[$actionByWhere]: throwable: $t")
            stop(actionByWhere, triggeredByApp)
            return false
        }
    }

    @SuppressLint("RequestIgnoreBatteryOptimizations")
    private fun startWakeLock() {
        if (wakeLock != null) return
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        val lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTAG)
        lock.acquire()
        wakeLock = lock
    }

    private fun stopWakeLock() {
        if (wakeLock != null) {
            // Releasing a lock that is no longer held throws, hence the isHeld check. The field is
            // cleared either way.
            if (wakeLock!!.isHeld) {
                wakeLock!!.release()
            }
            wakeLock = null
        }
    }

    private fun serviceFilePath(): String {
        return serviceFile().absolutePath
    }

    private fun serviceFile(): File {
        return File(this.filesDir, service_file_name)
    }

    /**
     * Required settings keys are base_dir, work_dir, cache_dir, err_path, prepare and core_path; a
     * missing one throws JSONException, which goes to the outer catch and Sentry. wake_lock is
     * optional and defaults to false. The order is: permission check, stderr redirect,
     * Libbox.setup, network monitor, platform interface, core config read, newService, start. Only
     * then is the result published.
     */
    private fun startService(actionByWhere: String): Boolean {
        try {
            if (configFilePath.isNullOrEmpty()) {
                configFilePath = serviceFilePath()
            }
            if (configFilePath.isNullOrEmpty()) {
                writeLog("startService[$actionByWhere]: config path is empty")
                broadcastStartResult("vpn startService[$actionByWhere]: config path is empty")
                return false
            }
            val config = File(configFilePath!!).readText()
            if (config.isBlank()) {
                writeLog("startService[$actionByWhere]: config[$configFilePath] file content is empty")
                broadcastStartResult("vpn startService[$actionByWhere]: config[$configFilePath] file content is empty")
                return false
            }

            val json = JSONObject(config)
            val baseDir = json.getString("base_dir")
            val baseDirFile = File(baseDir)
            val workingDir = json.getString("work_dir")
            val workingDirFile = File(workingDir)
            val tempDir = json.getString("cache_dir")
            val tempDirFile = File(tempDir)
            val errPath = json.getString("err_path")
            val errPathFile = File(errPath)
            // True on API 28 (P) and above, passed through to libbox unchanged.
            val fixAndroidStack = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            val wakeLock = json.optBoolean("wake_lock", false)

            // VpnService.prepare returns null only when this app already holds VPN consent. The
            // service cannot show the consent dialog itself, so a non-null result fails the start.
            // When prepare is false in the settings, the check is skipped.
            if (json.getBoolean("prepare")) {
                if (prepare(this) != null) {
                    writeLog("startService[$actionByWhere]: not prepared or revoked")
                    broadcastStartResult("vpn startService[$actionByWhere]: not prepared or revoked")
                    return false
                }
            }

            // 重定向 stderr 到错误日志文件
            try {
                // A failed redirect is ignored and the start continues.
                Libbox.stderrRedirect(errPathFile.path)
            } catch (_: Exception) {}

            val setupOptions = SetupOptions()
            setupOptions.basePath = baseDirFile.path
            setupOptions.workingPath = workingDirFile.path
            setupOptions.tempPath = tempDirFile.path
            setupOptions.isFixAndroidStack = fixAndroidStack
            Libbox.setup(setupOptions)

            // Blocks this IO thread until the network monitor has started, before libbox can use
            // the platform interface.
            runBlocking {
                DefaultNetworkMonitor.start(this@VpnServiceImpl)
            }
            // A wrapper is reused if one is still set; otherwise it is built around a new
            // VpnService.Builder.
            if (platformInterface == null) {
                platformInterface = PlatformInterfaceWrapper(this@VpnServiceImpl, Builder(), packageName)
            }
            val corePath = json.getString("core_path")

            val coreFile = File(corePath)

            val fileBytes = coreFile.readBytes()

            val coreSize = coreFile.length()

            // 读取实际读取的字节数
            val actualRead = fileBytes.size

            // Same guard as in reloadService: a file changed between readBytes and length aborts
            // the start rather than running a partial config.
            if (actualRead.toLong() != coreSize) {
                writeLog("startService[$actionByWhere]: core config file read was truncated, expected length: $coreSize, actual length: $actualRead")
                broadcastStartResult("vpn startService[$actionByWhere]: core config file read was truncated, expected length: $coreSize, actual length: $actualRead")
                return false
            }

            val service = try {
                Libbox.newService(null, platformInterface)
            } catch (e: Exception) {
                writeLog("startService[$actionByWhere]: newService exception:$e")
                broadcastStartResult("vpn startService[$actionByWhere]: newService exception: $e")
                return false
            } catch (t: Throwable) {
                writeLog("startService[$actionByWhere]: newService throwable:$t")
                broadcastStartResult("vpn startService[$actionByWhere]: newService throwable: $t")
                return false
            }
            try {
                service.start(String(fileBytes))
            } catch (e: Exception) {
                writeLog("startService[$actionByWhere]: newService start exception:$e")
                broadcastStartResult("vpn startService[$actionByWhere]: newService start exception: $e")
                try { service.close() } catch (_: Exception) {}
                return false
            } catch (t: Throwable) {
                writeLog("startService[$actionByWhere]: newService start throwable:$t")
                broadcastStartResult("vpn startService[$actionByWhere]: newService start throwable: $t")
                try { service.close() } catch (_: Exception) {}
                return false
            }
            // Published only after a successful start, followed by the notification update and the
            // success result.
            boxService = service
            notification?.startNotify()
            broadcastStartResult("")
            // This only acquires. Any earlier lock was already released by the stopService call at
            // the top of start.
            if (wakeLock) {
                startWakeLock()
            }
            return true
        } catch (e: Exception) {
            Sentry.captureException(e)
            writeLog("startService[$actionByWhere]: exception: $e \n${e.stackTrace.joinToString("\n")}")
            broadcastStartResult("vpn startService[$actionByWhere]: exception: $e \n${e.stackTrace.joinToString("\n")}")
            return false
        } catch (t: Throwable) {
            Sentry.captureException(t)
            writeLog("startService[$actionByWhere]: throwable: $t")
            broadcastStartResult("vpn startService[$actionByWhere]: throwable: $t")
            return false
        }
    }

    /**
     * Returns early when already DISCONNECTING or DISCONNECTED, so repeated STOP intents or a
     * revoke after stop do nothing. It never sets DISCONNECTED itself; that waits for onDestroy
     * after stopSelf. Errors from teardown are logged, and stopSelf is still called.
     */
    private fun stop(actionByWhere: String, triggeredByApp: Boolean? = null) {
        if (state == VpnState.DISCONNECTED ||state == VpnState.DISCONNECTING) {
            writeLog("stop[$actionByWhere] bad state $state, skip")
            return
        }
        closeId ++
        state = VpnState.DISCONNECTING
        broadcastState()
        writeLog("stop[$actionByWhere]")
        try {
            stopService(actionByWhere)
        } catch (e: Exception) {
            writeLog("stop[$actionByWhere]: stopService exception: $e\n${e.stackTrace.joinToString("\n")}")
        } catch (t: Throwable) {
            writeLog("stop[$actionByWhere]: stopService throwable:$t")
        }
        stopself(actionByWhere)
        writeLog("stop[$actionByWhere]: done")
    }

    /**
     * There are three cases. DISCONNECTING, the normal path after stop, is simply finished as
     * DISCONNECTED. DISCONNECTED only rebroadcasts. Any other state, such as destruction while
     * CONNECTED, gets a full teardown first. Every path ends by broadcasting STOPED and then
     * STATE.
     */
    private fun stopOnDestory() {
        if (state == VpnState.DISCONNECTING) {
            state = VpnState.DISCONNECTED
            broadcastStoped()
            broadcastState()
            writeLog("stopOnDestory $state, skip")
            return
        }

        if (state == VpnState.DISCONNECTED) {
            broadcastStoped()
            broadcastState()
            writeLog("stopOnDestory $state, skip")
            return
        }
        state = VpnState.DISCONNECTING
        broadcastState()
        writeLog("stopOnDestory[onDestroy]")
        try {
            stopService("onDestroy")
        } catch (e: Exception) {
            writeLog("stopOnDestory[onDestroy]: stopService exception: $e\n${e.stackTrace.joinToString("\n")}")
        } catch (t: Throwable) {
            writeLog("stopOnDestory[onDestroy]: stopService throwable:$t")
        }
        state = VpnState.DISCONNECTED
        broadcastStoped()
        broadcastState()
        writeLog("stopOnDestory[onDestroy]: done")
    }

    /**
     * Returns "" on success or when nothing is running, or else the close error text. The callers
     * here ignore it. When neither boxService nor the platform interface is set, only the wake
     * lock is released.
     */
    private fun stopService(actionByWhere: String) : String{
        stopWakeLock()
        val service = boxService
        if (service == null && platformInterface == null) {
            return ""
        }
        // Statics are detached before closing, so receiver coroutines and getConnections see null
        // rather than a closing service.
        boxService = null
        // The local shadows the companion field, hence the qualified names.
        val platformInterface = VpnServiceImpl.platformInterface
        VpnServiceImpl.platformInterface = null
        try {
            platformInterface?.close()
            notification?.stopNotify()
        } catch (e: Exception) {
            writeLog("stopService[$actionByWhere]: exception: $e \n${e.stackTrace.joinToString("\n")}")
        }catch (t: Throwable) {
            writeLog("stopService[$actionByWhere]: throwable: $t")
        }

        // Each teardown stage has its own try, so a network monitor failure does not prevent
        // service.close.
        try {
            runBlocking { DefaultNetworkMonitor.stop() }
        } catch (e: Exception) {
            writeLog("stopService[$actionByWhere]: networkMonitor exception: $e \n${e.stackTrace.joinToString("\n")}")
        }catch (t: Throwable) {
            writeLog("stopService[$actionByWhere]: networkMonitor throwable: $t")
        }

        try{
            service?.close()
        } catch (e: Exception) {
            writeLog("stopService[$actionByWhere]: close exception:$e \n${e.stackTrace.joinToString("\n")}")
            return e.toString()
        } catch (t: Throwable) {
            writeLog("stopService[$actionByWhere]: close throwable: $t")
            return t.toString()
        }
        writeLog("stopService[$actionByWhere]: done")
        return ""
    }

    /**
     * Logs under the stop tag because it is only called from stop.
     */
    private fun stopself(actionByWhere: String) {
        try {
            writeLog("stop[$actionByWhere]: stopSelf")
            stopSelf()
        } catch (e: Exception) {
            writeLog("stop[$actionByWhere]: stopSelf exception: $e \n${e.stackTrace.joinToString("\n")}")
        } catch (t: Throwable) {
            writeLog("stop[$actionByWhere]: stopSelf throwable:$t")
        }
    }

    /**
     * Does nothing unless IsDebug returns true. Otherwise it broadcasts the line as ACTION_LOG
     * with a HH:mm:ss.SSS timestamp, process name and thread id, for example "vpn-VpnServiceImpl
     * 14:03:07.125 <process>-<tid> writeLog: start[vpn.service.START]".
     */
    private fun writeLog(message: String) {
        //仅用于debug
        if (!IsDebug(this)) {
            return
        }
        val formatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
        val formatTime = LocalDateTime.now().format(formatter)

        val intent = Intent(ACTION_LOG)
        val appendMessage = "vpn-VpnServiceImpl " + formatTime + " " + getProcessName(this) + "-" + getCurrentThreadId() + " writeLog: " + message + "\n"
        intent.putExtra("log", appendMessage)
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    /**
     * The notification is recreated on every onCreate, replacing the companion reference left by
     * any earlier instance.
     */
    override fun onCreate() {
        writeLog("onCreate\n")
        if (!receiverRegistered) {
            val filter = IntentFilter()
            filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
            filter.addAction(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            filter.addAction(Intent.ACTION_USER_PRESENT)
            registerReceiver(receiver, filter)
            receiverRegistered = true
        }
        notification = VpnNotification(this,
            this,
            this,
            999)
        notification?.create()

        super.onCreate()
    }

    /**
     * The receiver is unregistered first, so power events stop reaching boxService while teardown
     * runs.
     */
    override fun onDestroy() {
        writeLog("onDestroy")
        if (receiverRegistered) {
            receiverRegistered = false
            unregisterReceiver(receiver)
        }
        stopOnDestory()
        notification?.stop()
    }

    /**
     * Called by the system when VPN permission is taken away. This goes through the normal stop
     * path.
     */
    override fun onRevoke() {
        writeLog("onRevoke")
        stop("onRevoke", true)
    }

    override fun onStart(intent: Intent?, startId: Int) {
        writeLog("onStart")
        super.onStart(intent, startId)
    }

    /**
     * Every command runs start, restart or stop on a new IO coroutine and returns
     * START_NOT_STICKY, so the system does not recreate the service after killing it. For START,
     * "tile" and "boot" map triggeredByApp to true, "app" to null, and anything else to false. For
     * RESTART and STOP, "boot" maps to false. A null intent or an unknown action starts with
     * default settings.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        writeLog("onStartCommand:" + intent?.action + "\n")
        var actionBy: String? = ""
        when (intent?.action) {
            ACTION_START -> {
                // The notification is started synchronously, before the coroutine does the slow
                // start work.
                notification?.start()
                val configFilePathArg = intent.getStringExtra("configFilePath")
                actionBy = intent.getStringExtra("actionBy")
                val triggeredByApp: Boolean? = when (actionBy) {
                    "tile" -> true
                    "boot" -> true
                    "app" -> null
                    else -> false
                }
                // A null or empty extra keeps the previously stored path.
                if (configFilePathArg != null && configFilePathArg != "") {
                    configFilePath = configFilePathArg
                }

                CoroutineScope(Dispatchers.IO).launch {
                    start(ACTION_START,triggeredByApp)
                }
                return START_NOT_STICKY
            }
            ACTION_RESTART -> {
                actionBy = intent.getStringExtra("actionBy")
                val triggeredByApp: Boolean? = when (actionBy) {
                    "app" -> null
                    "tile" -> true
                    else -> false
                }
                CoroutineScope(Dispatchers.IO).launch {
                    restart(ACTION_RESTART,triggeredByApp)
                }
                return START_NOT_STICKY
            }
            ACTION_STOP -> {
                actionBy = intent.getStringExtra("actionBy")
                val triggeredByApp: Boolean? = when (actionBy) {
                    "app" -> null
                    "tile" -> true
                    else -> false
                }
                CoroutineScope(Dispatchers.IO).launch {
                    stop(ACTION_STOP,triggeredByApp)
                }
                return START_NOT_STICKY
            }
            // An intent whose action is VpnService.SERVICE_INTERFACE starts without an actionBy
            // value and with triggeredByApp true.
            SERVICE_INTERFACE -> {
                notification?.start()
                CoroutineScope(Dispatchers.IO).launch {
                    start(SERVICE_INTERFACE, true)
                }
                return START_NOT_STICKY
            }
        }

        notification?.start()
        CoroutineScope(Dispatchers.IO).launch {
            start("", true)
        }
        return START_NOT_STICKY
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Asks libbox to collect garbage at every trim level, not only severe ones.
        Libbox.gc()
    }

    /**
     * Used as the NotificationCallback. It takes an unranked snapshot and falls back to "{}" when
     * no service is running or the result is null.
     */
    override fun getConnections(): String {
        val service = boxService
        if (service != null) {
            val connectionsJson = service.getConnections(false)
            if (connectionsJson != null) {
                return connectionsJson
            }
        }
        return "{}"
    }
}
