/*
 * Connects Dart code to an Android VpnService over a Flutter method channel. Calls arrive at
 * onMethodCall, which launches main-thread coroutines to run install, start, restart or stop, and
 * these send intents to VpnServiceImpl. The service replies with broadcasts that the receiver
 * registered in onAttachedToEngine picks up. A START_RESULT reply is passed through the rendezvous
 * resultChannel to the start or restart coroutine that is waiting for it. A STATE reply is
 * forwarded to Dart on the second channel. The channels, context and activity binding live in the
 * companion object, so every instance shares them, and they must be set by the attach callbacks
 * before any call that uses them.
 */
package io.nebula.vpn_service

import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.view.WindowManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

/** VpnServicePlugin */
class VpnServicePlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    /**
     * install needs the binding to launch the consent screen and receive its result, and
     * isUsingGestureNavigation needs it to read window flags; both fall back when the binding is
     * null.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
    }

    /**
     * Each step here is undone in onDetachedFromEngine, which clears both handlers and unregisters
     * the same receiver instance.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "vpn_service_plugin")
        channel?.setMethodCallHandler(this)

        // Dart receives stateChanged calls on this channel; method calls sent to it go to the same
        // onMethodCall as the main channel.
        stateChannel = MethodChannel(binding.binaryMessenger, "vpn_service_plugin_states")
        stateChannel?.setMethodCallHandler(this)

        val filter = IntentFilter()

        filter.addAction("vpn.service.START_RESULT")
        filter.addAction("vpn.service.log")
        filter.addAction("vpn.service.STATE")
        // The receiver-export flag exists from API 33 (TIRAMISU); with RECEIVER_NOT_EXPORTED, only
        // broadcasts sent from inside this app are delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            binding.applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else
            binding.applicationContext.registerReceiver(receiver, filter)

    }

    override fun onDetachedFromActivity() {
        activityBinding = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
    }

    /**
     * Only the handlers are cleared; the channel and context references stay in the companion
     * object until the next attach overwrites them.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        stateChannel?.setMethodCallHandler(null)
        binding.applicationContext.unregisterReceiver(receiver)
    }


    /**
     * The fields are process-wide, so a second engine attach replaces the context and channels
     * that every instance's methods use.
     */
    companion object {
        // Carries the error text of a start/restart from the service; blank means success
        internal val resultChannel = Channel<String?>(Channel.RENDEZVOUS)
        private var stateChannel: MethodChannel? = null
        private var channel: MethodChannel? = null
        private var context: Context? = null
        private var activityBinding: ActivityPluginBinding? = null
        private const val TAG = "VpnServicePlugin"
    }

    /**
     * A receiver registered on the application context without a handler runs onReceive on the
     * main thread, so nothing here may block; the START_RESULT branch therefore hands its value
     * off in a coroutine.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "vpn.service.STATE" -> {
                    writeLog("onReceive ${intent.action}")
                    // The broadcast carries no state. The current value is read from
                    // VpnServiceImpl at delivery time and sent as its enum ordinal, so Dart must
                    // list the states in the same order.
                    val currentState = VpnServiceImpl.getCurrentState()
                    stateChannel?.invokeMethod(
                        "stateChanged", mapOf(
                            "state" to currentState.ordinal
                        )
                    )
                }

                "vpn.service.START_RESULT" -> {
                    // err is null when the extra is missing. A waiter cannot tell a received null
                    // from a timeout, because withTimeoutOrNull returns null in both cases.
                    val err = intent.getStringExtra("err")
                    writeLog("onReceive ${intent.action} $err")
                    // resultChannel is RENDEZVOUS, so trySend hands the value only to a start or
                    // restart coroutine that is waiting in receive. If no one is waiting, such as
                    // after a timeout, the value is dropped.
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            resultChannel.trySend(err)
                        } catch (e: Exception) {
                            writeLog("onReceive exception:${intent.action} $e")
                        }
                    }

                }
                "vpn.service.log" -> {
                    val log = intent.getStringExtra("log")
                    writeLog("onReceive ${intent.action} -> $log")
                }

                else -> {
                    writeLog("onReceive ${intent.action}")
                }
            }

        }
    }

    /**
     * VpnService.prepare returns null when the user has already granted VPN consent, and then the
     * call answers at once. Otherwise it returns an intent for the consent screen, which is
     * launched with request code 0, and the listener answers when the screen returns. The ok flag
     * makes sure result is answered only once across the direct path, the listener and the
     * exception path.
     */
    private suspend fun install(args: Map<*, *>, result: Result) {
        var ok = false
        try {
            val intent = VpnService.prepare(context)
            if (intent == null) {
                if (!ok) {
                    ok = true
                    result.success(null)
                }
                return
            }
            // The listener returns true, marking the activity result as handled. It removes itself
            // after its first call, whatever the request code was.
            val requestListener = object : PluginRegistry.ActivityResultListener {
                override fun onActivityResult(
                    requestCode: Int, resultCode: Int, data: Intent?
                ): Boolean {
                    // Request code 0 matches the startActivityForResult call below; any other code
                    // or result is reported as a failure.
                    if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
                        if (!ok) {
                            ok = true
                            result.success(null)
                        }
                    } else {
                        if (!ok) {
                            ok = true
                            result.success("Install failed. Please allow the app to install VPN configuration to the system. (If other VPNs have the 'always-on' feature enabled, please disable them and try again.)")
                        }
                        writeLog("install failed $resultCode")
                    }
                    activityBinding?.removeActivityResultListener(this)
                    return true
                }
            }

            // With no activity attached, the consent screen cannot run, and the catch answers.
            val binding = activityBinding ?: throw IllegalStateException("no activity attached")
            binding.addActivityResultListener(requestListener)
            binding.activity.startActivityForResult(intent, 0)
        } catch (e: Exception) {
            if (!ok) {
                ok = true
                result.success("install exception:$e")
            }
            writeLog("install exception: $e")
        }
    }

    /**
     * Answers true when prepare returns null, meaning consent is in place; any exception answers
     * false.
     */
    private fun isInstall(result: Result) {
        try {
            result.success(VpnService.prepare(context) == null)
        } catch (e: Exception) {
            result.success(false)
            writeLog("isInstall exception: $e")
        }
    }

    /**
     * args must hold prepare (Boolean), configFilePath (String) and timeoutInSeconds (Int); a
     * missing or mistyped entry throws at its cast and is reported by the outer catch.
     * configFilePath is only checked for blankness here and is not put on the intent.
     */
    private suspend fun restart(args: Map<*, *>, result: Result) {
        try {
            if (args["prepare"] as Boolean) {
                val prepareIntent = VpnService.prepare(context)
                if (null != prepareIntent) {
                    result.success("restart: prepare failed")
                    writeLog("restart: prepare failed")
                    return
                }
            }
            val configFilePath = args["configFilePath"] as String
            val timeoutInSeconds = args["timeoutInSeconds"] as Int
            if (configFilePath.isBlank()) {
                result.success("start: config file invalid :$configFilePath $timeoutInSeconds")
                writeLog("start: config file invalid :$configFilePath $timeoutInSeconds")
                return
            }
            writeLog("restart")
            val intent = Intent(context, VpnServiceImpl::class.java)
            intent.action = "vpn.service.RESTART"
            intent.putExtra(
                "actionBy",
                "app"
            )

            // Unlike start, this uses startService, and its return value is not checked.
            context?.startService(intent)

            // The wait runs in its own coroutine, so restart returns immediately and result is
            // answered later. For example, timeoutInSeconds = 10 allows 10 s for the service to
            // broadcast START_RESULT.
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    // A null value means a timeout or a null err. A blank string such as "" means
                    // success. Any other text is the service's error and is passed back to Dart.
                    val errOrTimeout =
                        withTimeoutOrNull(timeoutInSeconds.seconds) { resultChannel.receive() }
                    if (null == errOrTimeout) {
                        result.success("restart: startService timeout")
                        writeLog("restart: startService timeout")
                        return@launch
                    } else if (errOrTimeout.isBlank()) {
                        writeLog("restart: ok")
                        result.success(null)
                        return@launch
                    }
                    result.success("restart: startService failed:\n $errOrTimeout")
                    writeLog("restart: startService failed:\n $errOrTimeout")
                    return@launch
                } catch (e: Exception) {
                    val es = e.stackTrace.joinToString("\n")
                    result.success("restart: exception:$e \n$es")
                    writeLog("restart: exception: $e \n$es")
                }

            }
        } catch (e: Exception) {
            val es = e.stackTrace.joinToString("\n")
            result.success("start: exception:$e \n$es")
            writeLog("restart: Exception :$e \n$es")
        }
    }

    /**
     * result is nullable so start can run without anyone waiting for a reply. Every outcome is
     * reported as a string, and null means the VPN came up.
     */
    private suspend fun start(args: Map<*, *>, result: Result?) {
        writeLog("start")
        try {
            if (null == context) {
                result?.success("start: context is null")
                writeLog("start: context is null")
                return
            }
            // When prepare is true and consent is missing or has been revoked, the service is not
            // started.
            if (args["prepare"] as Boolean) {
                val prepareIntent = VpnService.prepare(context)
                if (null != prepareIntent) {
                    result?.success("start: not prepared or revoked")
                    writeLog("start: not prepared or revoked")
                    return
                }
            }
            val configFilePath = args["configFilePath"] as String
            val timeoutInSeconds = args["timeoutInSeconds"] as Int
            if (configFilePath.isBlank()) {
                result?.success("start: config file invalid :$configFilePath $timeoutInSeconds")
                writeLog("start: config file invalid :$configFilePath $timeoutInSeconds")
                return
            }
            val intent = Intent(context, VpnServiceImpl::class.java)
            intent.action = "vpn.service.START"
            intent.putExtra(
                "configFilePath",
                configFilePath
            )
            intent.putExtra(
                "actionBy",
                "app"
            )
            // The run branch is taken when context is null or when startForegroundService returns
            // a null ComponentName.
            context?.startForegroundService(intent) ?: run {
                result?.success("start: startService failed")
                writeLog("start: startService failed")
                return
            }

            // The wait follows the same rules as in restart: a timeout or null reply, a blank
            // success, or an error string. The timeout starts counting only after the service
            // intent has been sent.
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    val errOrTimeout =
                        withTimeoutOrNull(timeoutInSeconds.seconds) { resultChannel.receive() }
                    if (null == errOrTimeout) {
                        result?.success("start: startService timeout")
                        writeLog("start: startService timeout")
                        return@launch
                    } else if (errOrTimeout.isBlank()) {
                        writeLog("start: ok")
                        result?.success(null)
                        return@launch
                    }
                    result?.success("start: startService failed:\n $errOrTimeout")
                    writeLog("start: startService failed:\n $errOrTimeout")
                    return@launch
                } catch (e: Exception) {
                    val es = e.stackTrace.joinToString("\n")
                    result?.success("start: exception:$e \n$es")
                    writeLog("start: exception: $e \n$es")
                }

            }
        } catch (e: Exception) {
            val es = e.stackTrace.joinToString("\n")
            result?.success("start: exception:$e \n$es")
            writeLog("start: exception: $e \n$es")
        }

    }

    /**
     * stop does not wait on resultChannel. It always answers null, even when sending the STOP
     * intent throws.
     */
    private suspend fun stop(result: Result?) {
        try {
            writeLog("stop")
            val intent = Intent(context, VpnServiceImpl::class.java)
            intent.action = "vpn.service.STOP"
            intent.putExtra(
                "actionBy",
                "app"
            )
            context?.startService(intent)
        } catch (e: Exception) {
            val es = e.stackTrace.joinToString("\n")
            writeLog("stop: Exception :$e \n$es")
        }
        result?.success(null)
    }

    /**
     * Does nothing unless IsDebug() is true for the context. Output goes to standard output, for
     * example "vpn-VpnServicePlugin 12:00:00.000 <process>-<thread> writeLog: start" followed by a
     * newline.
     */
    internal fun writeLog(msg: String) {
        if (!context.IsDebug()) {
            return
        }
        val formatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
        val now: LocalDateTime = LocalDateTime.now()
        val s = "vpn-VpnServicePlugin " + now.format(formatter) + " " + getProcessName(context) + "-" + getCurrentThreadId() + " writeLog: $msg\n"
        print(s)
    }

    /**
     * Branches that call suspend functions or VpnServiceImpl are launched on Dispatchers.Main, and
     * result is answered inside them. The argument casts to Map run before launch, so a wrong
     * argument type throws on the calling thread.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "isUsingGestureNavigation" -> {
                // Infix and binds tighter than ==, so this tests (flags and
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) == 0, which is true when that bit is clear.
                // When there is no activity or window, the elvis returns false immediately.
                val value = (activityBinding?.activity?.window?.attributes?.flags
                    ?: return result.success(false)) and
                        WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS == 0
                result.success(value)
            }

            "clashiApiTraffic" -> {
                // Always answers the literal empty JSON object "{}".
                result.success("{}")
            }

            "getCurrentState" -> {
                CoroutineScope(Dispatchers.Main).launch {
                    result.success(VpnServiceImpl.getCurrentState().ordinal)
                }
            }

            "reload" -> {
                // reload takes the same arguments and path as restart.
                val args = call.arguments as Map<*, *>
                CoroutineScope(Dispatchers.Main).launch {
                    restart(args, result)
                }
            }

            "uninstall" -> {

                // Answers null without doing anything else.
                CoroutineScope(Dispatchers.Main).launch {
                    result.success(null)
                }
            }

            "getABIs" -> {
                // contentToString produces text such as "[arm64-v8a, armeabi-v7a]", not a list.
                result.success(Build.SUPPORTED_ABIS.contentToString())
            }

            "stop" -> {
                CoroutineScope(Dispatchers.Main).launch {
                    stop(result)
                }
            }

            "start" -> {
                val args = call.arguments as Map<*, *>
                CoroutineScope(Dispatchers.Main).launch {
                    start(args, result)
                }
            }

            "clashiApiConnections" -> {
                // includeConnections must be a Boolean in the argument map; the call's value is
                // returned as VpnServiceImpl.getConnections produces it.
                val includeConnections = (call.arguments as Map<*, *>)["includeConnections"] as Boolean
                CoroutineScope(Dispatchers.Main).launch {
                    result.success(
                        VpnServiceImpl.getConnections(includeConnections)
                    )
                }
            }

            "restart" -> {
                val args = call.arguments as Map<*, *>
                CoroutineScope(Dispatchers.Main).launch {
                    restart(args, result)
                }
            }

            "setExcludeFromRecents" -> {
                val arguments = call.arguments as Map<*, *>
                val exclude = arguments["exclude"] as Boolean
                try {
                    // If context is null, the cast throws; if the app has no tasks, appTasks[0]
                    // throws. Both cases are caught and the exception text is returned instead of
                    // null.
                    val am = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    am.appTasks[0].setExcludeFromRecents(exclude)
                } catch (e: Exception) {
                    result.success(e.toString())
                    return
                }
                result.success(null)
            }

            "getSystemVersion" -> {
                // The API level is returned as a string, for example "34".
                result.success(Build.VERSION.SDK_INT.toString())
            }

            "isInstall" -> {
                CoroutineScope(Dispatchers.Main).launch {
                    isInstall(result)
                }
            }

            "install" -> {
                val args = call.arguments as Map<*, *>
                CoroutineScope(Dispatchers.Main).launch {
                    install(args, result)
                }
            }

            else -> {
                // Any unknown method name reaches Dart as a MissingPluginException.
                result.notImplemented()
            }
        }
    }
}
