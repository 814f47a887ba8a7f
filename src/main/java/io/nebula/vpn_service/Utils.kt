/*
 * Small helpers: a check of the debuggable flag, the name of the current process and the id of the
 * current thread.
 */
package io.nebula.vpn_service

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Process

/**
 * True when the app is debuggable; the log writers print only then.
 */
fun IsDebug(context: Context?): Boolean {
    // A null context counts as not debuggable; otherwise the FLAG_DEBUGGABLE bit of the
    // application flags decides.
    return context != null && (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}

@JvmName("IsDebugOf")
fun Context?.IsDebug(): Boolean {
    return IsDebug(this)
}

fun getProcessName(context: Context?): String {
    val manager = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    // Finds this pid among the running app processes. When the context is null, there is no
    // manager or no entry matches, it falls back to Application.getProcessName().
    return manager?.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
        ?: Application.getProcessName()
}

fun getCurrentThreadId(): Long {
    return Thread.currentThread().id
}
