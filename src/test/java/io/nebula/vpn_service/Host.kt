/*
 * Test harness that stands in for both hosts of the plugin: a Flutter messenger and plugin binding
 * on one side, and Android services run by Robolectric on the other. Host's init resets
 * VpnServiceImpl's static fields and the shadow builder's records, so each test starts
 * disconnected. call sends a method through the messenger, then pumps the main looper and pending
 * service starts until an answer arrives. ShadowVpnBuilder gives a temp file for the TUN and
 * records the last Builder, so tests can read its addresses and config. Tests end with close,
 * which settles transient states before destroying the service and detaching the plugin.
 */
package io.nebula.vpn_service

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.LinkAddress
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

/** The VPN device: Robolectric's establish() gives null, so this hands out a temporary file. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    lateinit var builder: VpnService.Builder

    /** Robolectric has no package service for the real check, so the Builder only records it. */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        disallowed.add(packageName)
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        // Kept so that config() and addresses() can read this Builder's private fields afterwards.
        last = builder
        // A temp file opened read-write gives a real descriptor, so code that reads fd or closes
        // it works without a device.
        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        var last: VpnService.Builder? = null
        val disallowed = mutableListOf<String>()
        /**
         * Reads the Builder's private mConfig by reflection; this only has meaning after
         * establish() has stored a Builder in last.
         */
        fun config(): VpnConfig = ReflectionHelpers.getField(last, "mConfig")
        /**
         * Each LinkAddress is turned into "address/prefix" text so tests can compare it with the
         * core's address strings.
         */
        fun addresses(): List<String> = ReflectionHelpers.getField<List<LinkAddress>>(last, "mAddresses").map { it.toString() }
    }
}

/**
 * A minimal core config with one tun inbound, one IPv4 and one IPv6 address and MTU 9000. Tests
 * replace "9000" to get configs that differ.
 */
const val CORE = """{"inbounds":[{"type":"tun","address":["172.19.0.1/30","fdfe:dcba:9876::1/126"],"mtu":9000}]}"""

/** The app's launcher activity, which the Flutter app brings; the notification opens it. */
fun addLauncher(app: Application) {
    // Registers a launcher activity for the app's package, so a MAIN/LAUNCHER query limited to
    // this package resolves to MainActivity.
    val launcher = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = app.packageName; name = "MainActivity" } }
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), launcher)
}

/** The hosts' part: the Flutter engine and activity around the plugin, and Android around the service. */
class Host(activity: Activity? = null) {
    val app: Application = RuntimeEnvironment.getApplication()
    val messenger = BinaryMessenger()
    val plugin = VpnServicePlugin()
    val binding = activity?.let { ActivityPluginBinding(it) }
    val states = mutableListOf<Any?>()
    var service: ServiceController<VpnServiceImpl>? = null
    var runServices = true

    init {
        // The shadow's records are static, so they are cleared to keep one test's Builder and list
        // from leaking into the next.
        ShadowVpnBuilder.last = null
        ShadowVpnBuilder.disallowed.clear()
        addLauncher(app)
        // A null prepare result means consent is already given.
        ShadowVpnService.setPrepareResult(null)
        // VpnServiceImpl keeps its runtime in static fields that outlive a test. These fields and
        // the state are reset by reflection so each Host starts from DISCONNECTED.
        for (name in listOf("configFilePath", "boxService", "wakeLock", "platformInterface")) {
            ReflectionHelpers.setStaticField(VpnServiceImpl::class.java, name, null)
        }
        ReflectionHelpers.setStaticField(VpnServiceImpl::class.java, "state", VpnState.DISCONNECTED)
        // Collects each state the plugin pushes to Dart; the state arrives as the "state" entry of
        // a map.
        messenger.setDartHandler("vpn_service_plugin_states") { call, _ ->
            states.add((call.arguments as Map<*, *>)["state"])
        }
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
        binding?.let { plugin.onAttachedToActivity(it) }
    }

    /** Calls the plugin as Dart does; the answer reaches onAnswer whenever the plugin gives it. */
    fun send(method: String, args: Any?, onAnswer: (Any?) -> Unit) =
        messenger.callPlatform("vpn_service_plugin", MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) = onAnswer(result)

            override fun notImplemented() = onAnswer(NOT_IMPLEMENTED)
        })

    /** Calls the plugin and waits for its answer; a clock step lets timeouts pass. */
    fun call(method: String, args: Any? = null, clockStep: Duration = Duration.ZERO): Any? {
        // NONE is a unique sentinel, so a null answer still counts as an answer.
        var answer: Any? = NONE
        send(method, args) { answer = it }
        pumpUntil(clockStep) { answer !== NONE }
        return answer
    }

    fun pumpUntil(clockStep: Duration = Duration.ZERO, done: () -> Boolean) {
        // Up to 2000 rounds, each of which idles, runs services, checks and sleeps 5 ms. That is
        // at least about ten seconds of wall time before giving up.
        repeat(2000) {
            // A nonzero clockStep moves the main looper's clock that far each round, so delayed
            // tasks such as start timeouts fire. With zero it only runs tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(clockStep)
            if (runServices) runServices()
            if (done()) return
            Thread.sleep(5)
        }
        throw AssertionError("gave up waiting")
    }

    /** Starts the service for each intent sent to it, and destroys it once it stopped itself. */
    fun runServices() {
        while (true) {
            // Robolectric records startService calls instead of running them. Each recorded intent
            // is delivered here, and the service is created only once and its controller is reused
            // after that.
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(VpnServiceImpl::class.java, intent).create()
            service = controller
            // Every intent is delivered with flags 0 and start id 1.
            controller.withIntent(intent).startCommand(0, 1)
        }
        // A service that stopped itself is destroyed here. This clears service, so the next intent
        // builds a fresh one.
        if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) destroy()
    }

    fun destroy() {
        service?.destroy()
        service = null
        // Runs the tasks that the destroy posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Waits until the state leaves CONNECTING and REASSERTING; any other state counts as settled.
     */
    fun settle() = pumpUntil { VpnServiceImpl.getCurrentState() != VpnState.CONNECTING && VpnServiceImpl.getCurrentState() != VpnState.REASSERTING }

    fun close() {
        // Settling first means the service is destroyed from a settled state, not in the middle of
        // a start or restart.
        settle()
        destroy()
        plugin.onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
    }

    /** The settings file that the app's Dart side writes, beside the core config it names. */
    fun writeSettings(core: String = CORE, wakeLock: Boolean = false, file: File = File(app.filesDir, "settings.json")): File {
        val coreFile = File(app.filesDir, "core.json").apply { writeText(core) }
        // The keys are the settings the service reads; PluginTest's missing work_dir case is built
        // by leaving one of them out.
        val settings = mapOf(
            "base_dir" to app.filesDir.path, "work_dir" to app.filesDir.path, "cache_dir" to app.cacheDir.path,
            "err_path" to File(app.cacheDir, "err.log").path, "prepare" to true, "core_path" to coreFile.path,
            "wake_lock" to wakeLock,
        )
        file.writeText(JSONObject(settings).toString())
        return file
    }

    /**
     * timeoutInSeconds defaults to 10; the timeout test passes 1.
     */
    fun startArgs(path: String, timeout: Int = 10) = mapOf("prepare" to true, "configFilePath" to path, "timeoutInSeconds" to timeout)

    /** The err texts of the START_RESULT broadcasts that the service sent. */
    fun startResults(): List<String?> = shadowOf(app).broadcastIntents
        .filter { it.action == VpnServiceImpl.ACTION_START_RESULT }.map { it.getStringExtra("err") }

    /**
     * Sent as a plain startService with actionBy "app"; runServices delivers it.
     */
    fun sendToService(action: String) = Intent(app, VpnServiceImpl::class.java).setAction(action)
        .putExtra("actionBy", "app").also { app.startService(it) }

    companion object {
        /**
         * Two distinct sentinels: NONE for "no answer yet" and NOT_IMPLEMENTED for notImplemented,
         * so neither can be mistaken for a real null.
         */
        val NONE = Any()
        val NOT_IMPLEMENTED = Any()
    }
}
