/*
 * Checks VpnNotification against Robolectric's foreground-service shadow. create makes the
 * channel, and start puts the service in the foreground under the id given. startNotify fills
 * title and text from the callback's traffic JSON, stopNotify blanks them, and stop leaves the
 * foreground. formatSize is checked at its unit boundaries.
 */
package io.nebula.vpn_service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(VpnServiceImpl::class.java).get()
    /**
     * The byte counts give exact units: 3145728 is 3 × 1048576, so 3.0 MB. 1048576 is 1.0 MB, 2048
     * and 1024 are 2.0 KB and 1.0 KB, and 1536 is 1.5 KB.
     */
    private var traffic = """{"downloadTotal":3145728,"uploadTotal":2048,"downloadTotalDirect":1048576,
        "uploadTotalDirect":1024,"downloadSpeed":1536,"uploadSpeed":500}"""
    private val notification = VpnNotification(app, service, object : NotificationCallback {
        override fun getConnections() = traffic
    }, 7)

    private fun shown() = shadowOf(service).lastForegroundNotification.extras

    @Test
    fun showsTrafficInTheForeground() {
        addLauncher(app)
        notification.create()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals("VPN", nm.getNotificationChannel("VPN").name)
        notification.start()
        assertEquals(7, shadowOf(service).lastForegroundNotificationId)
        notification.startNotify()
        // Moves the looper clock one second so the update that startNotify schedules can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The speeds: upload 500 stays in bytes, and download 1536 / 1024 = 1.5 KB.
        assertEquals("↑ 500 B/s ↓ 1.5 KB/s", shown().getCharSequence(Notification.EXTRA_TITLE).toString())
        // The first line shows the totals and the second line the Direct totals.
        assertEquals("↑ 2.0 KB ↓ 3.0 MB\n↑ 1.0 KB ↓ 2.0 MB", shown().getCharSequence(Notification.EXTRA_TEXT).toString())
        notification.stopNotify()
        assertEquals("", shown().getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("", shown().getCharSequence(Notification.EXTRA_TEXT).toString())
        notification.stop()
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun formatSizeRules() {
        // 1023 stays in bytes with no decimal; 1024 is the first value shown as KB.
        assertEquals("1023 B", notification.formatSize(1023))
        assertEquals("1.0 KB", notification.formatSize(1024))
        assertEquals("1.0 MB", notification.formatSize(1048576))
        // 2^60 comes out as 1024.0 PB, so PB is the largest unit and the division stops there.
        assertEquals("1024.0 PB", notification.formatSize(1L shl 60))
    }
}
