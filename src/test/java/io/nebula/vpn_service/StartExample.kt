/*
 * Steps the plugin through one whole VPN lifecycle in a fixed order: consent, start, restart with
 * an edited settings file, a screen-off event, stop, and a start after stop. Later steps read what
 * earlier ones left behind, such as host.service and VpnServiceImpl.boxService. The prepare result
 * set on ShadowVpnService is global, so reordering the steps changes what they see.
 */
package io.nebula.vpn_service

import android.app.Activity
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/**
 * The start: the plugin and the VPN service run as the app runs them, with Host doing the Flutter
 * engine's and Android's part. Each call goes through the plugin's method channel as Dart makes it,
 * and is printed with its answer. It asserts nothing; run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class StartExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = Host(activity)
        fun call(method: String, args: Any? = null) = host.call(method, args).also { println("$method $args -> $it") }

        // VpnService.prepare returns an intent while the user has not consented; setting null
        // further down stands for consent given.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.consent"))
        call("isInstall")
        // Sent with a callback rather than through call, so its answer is printed whenever it
        // arrives instead of being read here.
        host.send("install", emptyMap<String, Any>()) { println("install -> $it") }
        host.pumpUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        println("consent screen started, request code ${shadowOf(activity).nextStartedActivityForResult.requestCode}; the user allows it")
        ShadowVpnService.setPrepareResult(null)
        // Hands RESULT_OK to the activity-result listeners the plugin added, as the host activity
        // would once the consent screen closes.
        host.binding!!.onActivityResult(0, Activity.RESULT_OK, null)
        call("isInstall")

        val settings = host.writeSettings()
        println("settings ${settings.readText()}\ncore config ${CORE}")
        call("start", host.startArgs(settings.path))
        println("stateChanged on the Dart side: ${host.states}")
        val service = host.service!!.get()
        println("foreground notification: ${shadowOf(service).lastForegroundNotification != null}, channel ${shadowOf(service).lastForegroundNotification.channelId}")
        println("TUN opened by the core: ${ShadowVpnBuilder.addresses()}, mtu ${ShadowVpnBuilder.config().mtu}, without ${ShadowVpnBuilder.disallowed}")
        call("getCurrentState")
        call("clashiApiConnections", mapOf("includeConnections" to true))

        // Only the file's contents change: restart below still passes settings.path, now with each
        // 9000 in CORE turned into 1400.
        host.writeSettings(CORE.replace("9000", "1400"))
        call("restart", host.startArgs(settings.path))
        println("the core runs ${VpnServiceImpl.boxService!!.config}")

        host.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        host.pumpUntil { VpnServiceImpl.boxService!!.deviceEvent == "screenOff" }
        println("screen off -> the core was told: ${VpnServiceImpl.boxService!!.deviceEvent}")

        call("stop")
        host.pumpUntil { host.service == null }
        println("the service stopped itself and was destroyed")
        call("getCurrentState")
        // Runs after stop with an empty settings path, to print how start answers when there is no
        // settings file.
        call("start", host.startArgs(""))
        host.close()
    }
}
