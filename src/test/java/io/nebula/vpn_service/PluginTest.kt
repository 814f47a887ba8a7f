/*
 * Robolectric tests that drive VpnServicePlugin the way Dart would, through Host's messenger, with
 * an activity attached. Service starts are delivered by Host.runServices, so a start answers only
 * after the service has reported its result. ShadowVpnBuilder stands in for the TUN, which lets
 * the service reach CONNECTED. tearDown closes the host so the service and plugin do not outlive
 * the test.
 */
package io.nebula.vpn_service

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.view.WindowManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class PluginTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = Host(activity)

    @After
    fun tearDown() = host.close()

    @Test
    fun isInstallFollowsConsent() {
        // A non-null prepare intent means the user has not consented yet.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        assertEquals(false, host.call("isInstall"))
        ShadowVpnService.setPrepareResult(null)
        assertEquals(true, host.call("isInstall"))
    }

    @Test
    fun installAnswersTheConsentScreen() {
        // With consent already given, install answers null without starting any screen.
        assertNull(host.call("install", emptyMap<String, Any>()))
        ShadowVpnService.setPrepareResult(Intent("consent"))
        // Granted consent answers null, and refused consent answers a message that begins "Install
        // failed". Only the text before the first "." is compared.
        for ((resultCode, answer) in listOf(Activity.RESULT_OK to null, Activity.RESULT_CANCELED to "Install failed")) {
            var result: Any? = Host.NONE
            host.send("install", emptyMap<String, Any>()) { result = it }
            // send does not wait, so the test pumps until the consent activity has been started
            // for a result.
            host.pumpUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
            // The plugin asks with request code 0, which the onActivityResult call below answers.
            assertEquals(0, shadowOf(activity).nextStartedActivityForResult.requestCode)
            // true means the plugin claimed this result.
            assertTrue(host.binding!!.onActivityResult(0, resultCode, null))
            host.pumpUntil { result !== Host.NONE }
            assertEquals(answer, (result as String?)?.substringBefore('.'))
        }
        // Without an activity, no consent screen can run
        host.plugin.onDetachedFromActivity()
        assertTrue((host.call("install", emptyMap<String, Any>()) as String).startsWith("install exception"))
    }

    @Test
    fun startConnectsAndTellsDart() {
        // start answers null once the service has reported a successful start.
        assertNull(host.call("start", host.startArgs(host.writeSettings().path)))
        assertEquals(VpnState.CONNECTED, VpnServiceImpl.getCurrentState())
        // CONNECTED comes back as its ordinal, 2.
        assertEquals(2, host.call("getCurrentState"))
        host.pumpUntil { host.states.lastOrNull() == 2 }
        // During a clean start Dart sees only CONNECTING (1) and CONNECTED (2).
        assertTrue(host.states.all { it == 1 || it == 2 })
    }

    @Test
    fun restartAndReloadRunTheNewConfig() {
        val settings = host.writeSettings()
        host.call("start", host.startArgs(settings.path))
        for (method in listOf("restart", "reload")) {
            // restart gets MTU 1400 and reload gets 1500, so each round's config differs from the
            // one already running.
            val core = CORE.replace("9000", if (method == "restart") "1400" else "1500")
            host.writeSettings(core)
            assertNull(host.call(method, host.startArgs(settings.path)))
            // The running core holds the exact text of the new core file.
            assertEquals(core, VpnServiceImpl.boxService!!.config)
            assertEquals(VpnState.CONNECTED, VpnServiceImpl.getCurrentState())
        }
    }

    @Test
    fun stopTearsDown() {
        host.call("start", host.startArgs(host.writeSettings().path))
        assertNull(host.call("stop"))
        host.pumpUntil { VpnServiceImpl.getCurrentState() == VpnState.DISCONNECTED }
        // The service stopped itself and Host destroyed it.
        assertNull(host.service)
        // DISCONNECTED comes back as ordinal 0.
        assertEquals(0, host.call("getCurrentState"))
    }

    @Test
    fun connectionsComeFromTheRunningCore() {
        // With no core running, the answer is an empty JSON object.
        assertEquals("{}", host.call("clashiApiConnections", mapOf("includeConnections" to true)))
        host.call("start", host.startArgs(host.writeSettings().path))
        val json = org.json.JSONObject(host.call("clashiApiConnections", mapOf("includeConnections" to true)) as String)
        // A fresh core has counted no bytes and holds no connections.
        assertEquals(0, json.getLong("downloadTotal"))
        assertEquals(0, json.getJSONArray("connections").length())
        // Here clashiApiTraffic answers "{}" even with the core running.
        assertEquals("{}", host.call("clashiApiTraffic"))
    }

    @Test
    fun plainAnswers() {
        assertNull(host.call("uninstall"))
        // The ABIs come back as the array's contentToString text, and the SDK level as a decimal
        // string.
        assertEquals(Build.SUPPORTED_ABIS.contentToString(), host.call("getABIs"))
        assertEquals(Build.VERSION.SDK_INT.toString(), host.call("getSystemVersion"))
        // An unknown method reaches notImplemented.
        assertSame(Host.NOT_IMPLEMENTED, host.call("noSuchMethod"))
    }

    @Test
    fun gestureNavigationReadsTheWindowFlag() {
        val flag = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        // The plugin reports gesture navigation when the activity window lacks
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
        activity.window.clearFlags(flag)
        assertEquals(true, host.call("isUsingGestureNavigation"))
        activity.window.addFlags(flag)
        assertEquals(false, host.call("isUsingGestureNavigation"))
        // While detached for a config change the plugin has no activity, so it answers false
        // whatever the flag is.
        host.plugin.onDetachedFromActivityForConfigChanges()
        activity.window.clearFlags(flag)
        assertEquals(false, host.call("isUsingGestureNavigation"))
        // Reattaching reads the same window again, which now lacks the flag.
        host.plugin.onReattachedToActivityForConfigChanges(host.binding!!)
        assertEquals(true, host.call("isUsingGestureNavigation"))
        // After a full detach the answer is false again.
        host.plugin.onDetachedFromActivity()
        assertEquals(false, host.call("isUsingGestureNavigation"))
    }

    @Test
    fun excludeFromRecentsNeedsAnAppTask() {
        val args = mapOf("exclude" to true)
        // With no app task listed, the plugin answers with an exception message instead of null.
        assertTrue((host.call("setExcludeFromRecents", args) as String).contains("Exception"))
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val task = ShadowAppTask.newInstance()
        // One task is enough for the call to succeed and mark that task excluded.
        shadowOf(am).setAppTasks(listOf(task))
        assertNull(host.call("setExcludeFromRecents", args))
        assertTrue(shadowOf(task).isExcludedFromRecents)
    }

    @Test
    fun startArgumentChecksAndTimeout() {
        val path = host.writeSettings().path
        // An empty config path is refused before any service start.
        assertEquals("start: config file invalid : 10", host.call("start", host.startArgs("")))
        ShadowVpnService.setPrepareResult(Intent("consent"))
        // Without consent, start and restart fail with different messages.
        assertEquals("start: not prepared or revoked", host.call("start", host.startArgs(path)))
        assertEquals("restart: prepare failed", host.call("restart", host.startArgs(path)))
        ShadowVpnService.setPrepareResult(null)
        // With services held back, the start intent is never delivered. The 1-second timeout
        // passes after two 500 ms clock steps.
        host.runServices = false
        assertEquals("start: startService timeout", host.call("start", host.startArgs(path, 1), Duration.ofMillis(500)))
        // The late result of the timed-out start is no answer to the next one
        host.runServices = true
        // Delivering the held intent lets the service start late and broadcast its result.
        host.pumpUntil { host.startResults().isNotEmpty() }
        host.settle()
        val answer = host.call("start", host.startArgs(path)) as String
        // The late start left the service CONNECTED, so a new start is refused with "bad state
        // CONNECTED".
        assertTrue(answer, answer.contains("bad state CONNECTED"))
    }

    @Test
    fun startFailuresComeBackAndStop() {
        val dir = host.app.filesDir
        val missingKey = java.io.File(dir, "nokey.json").apply { writeText("""{"base_dir":"x"}""") }
        val blank = java.io.File(dir, "blank.json").apply { writeText(" ") }
        // Each bad settings file brings a different failure: a missing file, blank text, a missing
        // key, and a core config that is not JSON.
        val cases = mapOf(
            java.io.File(dir, "missing.json").path to "FileNotFoundException",
            blank.path to "file content is empty",
            missingKey.path to "No value for work_dir",
            host.writeSettings("{not json").path to "newService start exception",
        )
        for ((path, reason) in cases) {
            val answer = host.call("start", host.startArgs(path)) as String
            assertTrue(answer, answer.startsWith("start: startService failed:") && answer.contains(reason))
            // Each failure must leave the service gone and the state back at DISCONNECTED before
            // the next case.
            host.pumpUntil { VpnServiceImpl.getCurrentState() == VpnState.DISCONNECTED && host.service == null }
            // Nothing of the failed start stays behind
            assertTrue(shadowOf(host.app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
        }
        // A second start while CONNECTED is refused and leaves the running core in place.
        host.call("start", host.startArgs(host.writeSettings().path))
        val answer = host.call("start", host.startArgs(host.writeSettings().path)) as String
        assertTrue(answer, answer.contains("bad state CONNECTED"))
        assertEquals(VpnState.CONNECTED, VpnServiceImpl.getCurrentState())
    }
}
