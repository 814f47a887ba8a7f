/*
 * Keeps a VPN service in the foreground with an ongoing, silent notification, and refreshes its
 * traffic figures each second while the screen is on. create() registers the channel. start()
 * promotes the service with a bare notification. startNotify() launches a main-thread coroutine
 * that pulls a JSON string from the callback and rebuilds the notification. stopNotify() cancels
 * that loop and blanks the text, and stop() removes the notification only after start() ran. Every
 * build reuses one lazily made builder whose channel id is the app label, the same id create()
 * registers.
 */
package io.nebula.vpn_service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Every startForeground call passes notificationId, so each call replaces the same posted
 * notification instead of adding another.
 */
class VpnNotification(
    private val context: Context,
    private val service: Service,
    private val callback: NotificationCallback,
    private val notificationId: Int,
    ) {

    private val DRAWABLE = "drawable"
    private val defaultIcon = "ic_statusbar"

    /**
     * Only start() sets this and only stop() clears it, so stop() does nothing unless start() ran
     * first.
     */
    private var startForegrounded = false

    private var timerJob: Job? = null

    /**
     * getIdentifier returns 0 when the app package has no drawable of that name.
     */
    private fun getDrawableResourceId(name: String): Int {
        return context.resources.getIdentifier(
            name, DRAWABLE, context.packageName,
        )
    }

    /**
     * Falls back to a platform icon when the app ships no ic_statusbar drawable.
     */
    private fun resolveSmallIcon(): Int {
        val configuredIconResId = getDrawableResourceId(defaultIcon)
        if (configuredIconResId != 0) {
            return configuredIconResId
        }
        return android.R.drawable.stat_notify_more
    }

    /**
     * Made on first use and then changed in place by each showNotify call. Tapping the
     * notification opens the app's launch activity, and FLAG_IMMUTABLE is required for
     * PendingIntents on Android 12 and later.
     */
    private val notificationBuilder: NotificationCompat.Builder by lazy {
        val informationIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(
            context, 0, informationIntent,
            pendingIntentFlags
        )

        // Must equal the id create() registers, or newer Android versions will not show the
        // notification.
        val channelId = getApplicationName()

        val notificationBuilder = NotificationCompat.Builder(context, channelId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notificationBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        }
        notificationBuilder.setSmallIcon(resolveSmallIcon())
        notificationBuilder.setContentIntent(pendingIntent)
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE)
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW)
        notificationBuilder.setOngoing(true)
        notificationBuilder.setOnlyAlertOnce(true)
        notificationBuilder.setAutoCancel(false)
        notificationBuilder.setSilent(true)
        notificationBuilder.setVisibility(
            NotificationCompat.VISIBILITY_PUBLIC,
        )
        notificationBuilder
    }

    /**
     * A null config leaves the notification alone. A missing key or bad JSON makes getLong throw,
     * so title and text stay empty and an empty notification is still posted.
     */
    private fun showNotify(config: String?) {
        if (config == null) {
            return
        }

        var text = ""
        var title = ""
        try {
            // A blank config clears the traffic figures
            if (!config.isBlank()) {
                val json = JSONObject(config)
                val downloadTotal = json.getLong("downloadTotal")
                val uploadTotal = json.getLong("uploadTotal")
                val downloadTotalDirect = json.getLong("downloadTotalDirect")
                val uploadTotalDirect = json.getLong("uploadTotalDirect")
                val downloadSpeed = json.getLong("downloadSpeed")
                val uploadSpeed = json.getLong("uploadSpeed")

                // For example, an uploadSpeed of 2048 becomes "2.0 KB", so the title starts "↑ 2.0
                // KB/s".
                title = "↑ " + formatSize(uploadSpeed).uppercase(Locale.ROOT) + "/s ↓ " + formatSize(downloadSpeed).uppercase(Locale.ROOT) + "/s"
                // The first line shows totals. The second subtracts the direct figures, so a
                // downloadTotal of 3145728 with 1048576 direct shows "↓ 2.0 MB".
                text = "↑ " + formatSize(uploadTotal).uppercase(Locale.ROOT) + " ↓ " + formatSize(downloadTotal).uppercase(Locale.ROOT) + "\n"+
                        "↑ " + formatSize(uploadTotal - uploadTotalDirect).uppercase(Locale.ROOT) + " ↓ " + formatSize(downloadTotal - downloadTotalDirect).uppercase(Locale.ROOT)
            }
        } catch (e: Exception) {
            writeLog("serviceConfig: exception: ${e} \n" + e.stackTrace.joinToString())
        }

        notificationBuilder.setSmallIcon(resolveSmallIcon())

        notificationBuilder.setContentTitle(title)
        notificationBuilder.setContentText(text)

        val notification = notificationBuilder.build()

        // Calling startForeground again with the same id updates the posted notification.
        startForegroundCompat(notification)
    }

    /**
     * Before Android Q there is no overload that takes a type. On Q and later, only a
     * SecurityException from the first try moves on to the next type. Any exception from the
     * second try falls back to the untyped call.
     */
    private fun startForegroundCompat(notification: Notification) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            service.startForeground(notificationId, notification)
            return
        }
        // Try the special-use type first, then system-exempted, then no type at all
        try {
            service.startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } catch (e: SecurityException) {
            writeLog("startForeground specialUse rejected: $e")
            try {
                service.startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
            } catch (e2: Exception) {
                writeLog("startForeground systemExempted rejected: $e2")
                service.startForeground(notificationId, notification)
            }
        }
    }

    private fun startForegroundJob() {
        stopForegroundJob()

        // The earlier loop is cancelled first, so at most one refresh loop runs. Cancelling also
        // makes delay throw, which ends the coroutine.
        timerJob = CoroutineScope(Dispatchers.Main).launch {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            while (true) {
                val timerJob = coroutineContext[Job]
                if (timerJob?.isActive == false) {
                    break
                }
                // Refresh every second while the screen is on, otherwise only poll the screen state
                if (powerManager.isScreenOn) {
                    try {
                        // Failures from the callback or from building the notification are
                        // swallowed, so one bad tick does not end the loop.
                        showNotify(callback.getConnections())
                    } catch (e: Exception) {
                    }
                    delay(1000)
                } else {
                    delay(500)
                }
            }
        }
    }

    private fun stopForegroundJob() {
        timerJob?.cancel()
        timerJob = null
    }

    fun start() {
        val notification = notificationBuilder.build()
        startForegroundCompat(notification)
        startForegrounded = true
    }

    fun startNotify() {
        startForegroundJob()
    }

    fun started(): Boolean {
        return startForegrounded
    }

    fun stop() {
        if (!startForegrounded) {
            return
        }
        startForegrounded = false

        try {
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        } catch (e: Exception) {
            writeLog("stopForeground: exception: ${e} \n" + e.stackTrace.joinToString())
        }
    }

    fun stopNotify() {
        stopForegroundJob()
        // An empty string takes the blank path, which clears the traffic figures but keeps the
        // notification posted.
        showNotify("")
    }

    /**
     * Runs only in debug builds. The broadcast is limited to this app's own package.
     */
    private fun writeLog(msg: String) {
        if (!IsDebug(context)) {
            return
        }
        val time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS"))
        val line = "vpn-VpnNotification $time ${getProcessName(context)}-${getCurrentThreadId()} writeLog: $msg\n"
        print(line)

        val logIntent = Intent("vpn.service.log")
        logIntent.putExtra("log", line)
        logIntent.setPackage(context.packageName)
        context.sendBroadcast(logIntent)
    }

    fun create() {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = getApplicationName()
        // The channel is created only once. An existing channel keeps its settings.
        if (nm.getNotificationChannel(channelId) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    channelId,
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
    }

    /**
     * Values under 1024, including negatives, print as whole bytes. Otherwise the value is divided
     * by 1024 until it drops below 1024 or reaches PB, so 1536 gives "1.5 KB". String.format uses
     * the default locale, so the decimal mark may be a comma.
     */
    fun formatSize(size: Long): String {
        if (size < 1024) return "$size B"

        val units = arrayOf("B", "KB", "MB", "GB", "TB", "PB")
        var unit = 0
        var value = size.toDouble()

        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }

        return String.format("%.1f %s", value, units[unit])
    }

    /**
     * A labelRes of 0 means the label was given as a literal string rather than a resource.
     */
    fun getApplicationName(): String {
        val applicationInfo = context.applicationInfo
        val labelRes = applicationInfo.labelRes
        if (labelRes == 0) {
            return applicationInfo.nonLocalizedLabel.toString()
        } else {
            return context.getString(labelRes)
        }
    }
}
