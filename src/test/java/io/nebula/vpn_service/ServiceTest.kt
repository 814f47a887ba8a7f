/*
 * Robolectric tests of VpnServiceImpl driven by intents and lifecycle calls, with Host delivering
 * starts and ShadowVpnBuilder standing in for the TUN. The helper start sends a foreground START
 * intent, waits for the START_RESULT broadcast and then for the state to settle, so a test can
 * begin from a running core. Tests read the service's static boxService and state, the shadow's
 * recorded Builder and the broadcasts the service sent.
 */
package io.nebula.vpn_service

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.PowerManager
import io.nekohasekai.libbox.Libbox
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ServiceTest {
    private val host = Host()

    @After
    fun tearDown() = host.close()

    private fun start(wakeLock: Boolean = false) {
        val intent = Intent(host.app, VpnServiceImpl::class.java).setAction(VpnServiceImpl.ACTION_START)
            .putExtra("configFilePath", host.writeSettings(wakeLock = wakeLock).path).putExtra("actionBy", "app")
        host.app.startForegroundService(intent)
        // The result broadcast comes first; settle then waits until the state has left CONNECTING.
        host.pumpUntil { host.startResults().isNotEmpty() }
        host.settle()
    }

    /**
     * Counts ACTION_STATE broadcasts so a test can check that a call sent no new state.
     */
    private fun stateBroadcasts() = shadowOf(host.app).broadcastIntents.count { it.action == VpnServiceImpl.ACTION_STATE }

    @Test
    fun startRunsTheCoreAndOpensTheTun() {
        start(wakeLock = true)
        assertEquals(VpnState.CONNECTED, VpnServiceImpl.getCurrentState())
        assertEquals(CORE, VpnServiceImpl.boxService!!.config)
        // LinkAddress gives the IPv6 address in full form rather than the shortened form.
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876:0:0:0:0:1/126"), ShadowVpnBuilder.addresses())
        assertEquals(9000, ShadowVpnBuilder.config().mtu)
        // Only the app's own package is kept out of the tunnel.
        assertEquals(listOf(host.app.packageName), ShadowVpnBuilder.disallowed)
        // wake_lock true in the settings makes the running service hold a wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // There is one START_RESULT, with an empty err for success.
        assertEquals(listOf(""), host.startResults())
    }

    @Test
    fun alwaysOnStartReadsServiceJson() {
        // The settings are written under the service's fixed file name, which the start below
        // reads since it carries no config path.
        host.writeSettings(file = File(host.app.filesDir, VpnServiceImpl.service_file_name))
        // The intent carries only the VpnService.SERVICE_INTERFACE action and no extras.
        host.app.startService(Intent(host.app, VpnServiceImpl::class.java).setAction(VpnService.SERVICE_INTERFACE))
        host.pumpUntil { host.startResults().isNotEmpty() }
        host.settle()
        assertEquals(VpnState.CONNECTED, VpnServiceImpl.getCurrentState())
    }

    @Test
    fun restartReloadsOrStops() {
        start()
        val core = CORE.replace("9000", "1400")
        host.writeSettings(core)
        host.sendToService(VpnServiceImpl.ACTION_RESTART)
        // A restart broadcasts a second START_RESULT.
        host.pumpUntil { host.startResults().size == 2 }
        host.settle()
        assertEquals(VpnState.CONNECTED, VpnServiceImpl.getCurrentState())
        assertEquals(core, VpnServiceImpl.boxService!!.config)

        // A broken core config makes the restart fail. The service then stops itself and Host
        // destroys it, which leaves DISCONNECTED.
        host.writeSettings("{broken")
        host.sendToService(VpnServiceImpl.ACTION_RESTART)
        host.pumpUntil { host.service == null }
        assertTrue(host.startResults().last()!!.contains("newService start exception"))
        assertEquals(VpnState.DISCONNECTED, VpnServiceImpl.getCurrentState())
    }

    @Test
    fun stopAndRevokeTearDown() {
        // There are two rounds: an ACTION_STOP intent, then a revoke from the system.
        for (revoke in listOf(false, true)) {
            start(wakeLock = true)
            shadowOf(host.app).clearBroadcastIntents()
            // Holding services back keeps Host from destroying the stopped service, so its
            // DISCONNECTING state can be checked.
            host.runServices = false
            val core = VpnServiceImpl.boxService!!
            val service = host.service!!.get()
            val stop = Intent(host.app, VpnServiceImpl::class.java).setAction(VpnServiceImpl.ACTION_STOP)
            // Start id 2 makes this the second command after the start.
            if (revoke) service.onRevoke() else host.service!!.withIntent(stop).startCommand(0, 2)
            host.pumpUntil { shadowOf(service).isStoppedBySelf }
            assertEquals(VpnState.DISCONNECTING, VpnServiceImpl.getCurrentState())
            assertNull(VpnServiceImpl.boxService)
            // The old core was closed, so reloading it fails.
            assertTrue(runCatching { core.reload(CORE) }.isFailure)
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
            // A second stop while stopping does nothing
            val states = stateBroadcasts()
            service.onRevoke()
            assertEquals(states, stateBroadcasts())
            // Destroying the service finishes the stop: the state reaches DISCONNECTED and
            // ACTION_STOPED has been broadcast.
            host.destroy()
            host.runServices = true
            assertEquals(VpnState.DISCONNECTED, VpnServiceImpl.getCurrentState())
            assertTrue(shadowOf(host.app).broadcastIntents.any { it.action == VpnServiceImpl.ACTION_STOPED })
        }
    }

    @Test
    fun deviceEventsReachTheCore() {
        start()
        val power = shadowOf(host.app.getSystemService(Context.POWER_SERVICE) as PowerManager)
        // Each device broadcast is paired with the event name the core should record. Idle mode on
        // gives pause, and idle mode off gives wake.
        val events = listOf(
            Intent.ACTION_SCREEN_OFF to "screenOff", Intent.ACTION_SCREEN_ON to "screenOn",
            Intent.ACTION_USER_PRESENT to "userPresent", PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED to "pause",
            PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED to "wake",
        )
        for ((action, event) in events) {
            // The idle flag is set before the broadcast, because the same action stands for both
            // pause and wake.
            if (action == PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED) power.setIsDeviceIdleMode(event == "pause")
            host.app.sendBroadcast(Intent(action))
            host.pumpUntil { VpnServiceImpl.boxService!!.deviceEvent == event }
        }
    }

    @Test
    fun trimMemoryCollectsGarbage() {
        start()
        val runs = Libbox.gcRuns()
        // Trim level 0 here leads to exactly one more core garbage collection.
        host.service!!.get().onTrimMemory(0)
        assertEquals(runs + 1, Libbox.gcRuns())
    }

    @Test
    fun serviceRunningFromActivityManager() {
        // isServiceRuning looks for VpnServiceImpl among ActivityManager's running services. With
        // none listed it is false, and an entry marked started makes it true.
        assertFalse(VpnServiceImpl.isServiceRuning(host.app))
        val info = ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(host.app, VpnServiceImpl::class.java)
            started = true
        }
        shadowOf(host.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(info))
        assertTrue(VpnServiceImpl.isServiceRuning(host.app))
    }
}
