/*
 * Runs a background thread that checks whether the main thread still handles posted work, and
 * builds a report when it does not. The thread moves a shared `watchState` from 0 to 1 by posting
 * `resetCallback` to the main thread, then sleeps 5 seconds. If the state is still 1, it moves to
 * 2 and calls `reportAnr`. The state stays at 2 until the main thread finally runs the callback,
 * so each stall is reported at most once. `addLog` keeps the last 10 log lines, and `reportAnr`
 * sends them with the thread stacks, as JSON over an HTTP PUT.
 */
package com.cleversolutions.internal

import android.content.pm.ApplicationInfo
import android.os.Debug
import android.os.Looper
import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.google.gson.Gson
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicInteger

internal class ANRWatchdog : Thread(), LogListener {
    /**
     * Reported as the milliseconds elapsed since this watchdog was created.
     */
    private val startTime = System.currentTimeMillis()
    /**
     * Holds at most 10 lines, oldest first, and every access is made under
     * `synchronized(recentLogs)`.
     */
    private val recentLogs = ArrayDeque<String>(10)
    private var lastAdUnit = ""
    /**
     * Sent in the report as its ordinal; `lastAdUnit` is sent as the first report field.
     */
    private var adType = AdType.None
    /**
     * Set to false while `reportAnr` runs, so `addLog` drops lines that arrive during collection.
     */
    @Volatile
    private var acceptingLogs = true
    // 0 = idle, 1 = ping posted to the main thread, 2 = main thread did not respond
    @Volatile
    private var watchState = AtomicInteger(0)
    /**
     * Runs on the main thread; getting back to 0 proves the main looper handled the ping.
     */
    private val resetCallback = object : () -> Unit {
        override fun invoke() {
            watchState.set(0)
        }
    }

    private fun reportAnr() {
        acceptingLogs = false
        val mainThread = Looper.getMainLooper().thread
        val threads = ArrayList<ANRInfo.ANRThreadInfo>()
        var mainWritted = false
        val allStacks = getAllStackTraces()
        for ((thread, trace) in allStacks) {
            // Skips the watchdog itself, which names its own thread in `run`.
            if (thread.name == "CAS-WatchANR") continue
            if (thread == mainThread) {
                if (trace.isNotEmpty()) {
                    // Index 0 keeps the main thread first in the report.
                    threads.add(0, ANRInfo.ANRThreadInfo("main",
                        thread.state.name, trace.formatStack()))
                    mainWritted = true
                }
            } else if (thread.name.contains("UnityMain") ||
                thread.name.contains("CAS")) {
                // Only the main thread and threads whose names contain these markers are kept, but
                // `allStacks.size` still counts every thread.
                threads.add(ANRInfo.ANRThreadInfo(thread.name, thread.state.name, trace.formatStack()))
            }
        }
        // Fallback for when the snapshot had no usable main trace: the stack is read directly from
        // the main thread.
        if (!mainWritted) {
            threads.add(0, ANRInfo.ANRThreadInfo("main",
                mainThread.state.name, mainThread.stackTrace.formatStack()))
        }
        var packageId = ""
        var appVersion = ""
        var isDebugBuild = false
        // If the inner try fails, `packageId` is kept and the version and debug flag stay at their
        // defaults; if the outer try fails, both strings are cleared.
        ServiceContext.contextOrNull?.let { context ->
            try {
                packageId = context.packageName
                try {
                    isDebugBuild = context.applicationInfo.flags.and(ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    appVersion = context.packageManager.getPackageInfo(packageId,  0).versionName ?: ""
                } catch (t: Throwable) {
                }
            } catch (t: Throwable) {
                packageId = ""
                appVersion = ""
            }
        }
        val result = ANRInfo(
            lastAdUnit,
            adType.ordinal,
            (System.currentTimeMillis() - startTime).toInt(),
            CAS.getSDKVersion(),
            appVersion,
            allStacks.size,
            threads,
            synchronized(recentLogs) { recentLogs.toTypedArray() }
        )
        acceptingLogs = true
        val data = Gson().toJson(result, ANRInfo::class.java)
        Log.e("CAS", "Collect ANR $data")
        // Debuggable apps only log the report and never send it.
        if (!isDebugBuild) sendReport(data, packageId, result)
    }


    private fun Array<StackTraceElement>.formatStack(): Array<String> {
        return Array(size) { get(it).toString() }
    }

    private fun sendReport(data: String, packageId: String, result: ANRInfo) {
        // The hash is MD5 of `packageId`, then "0", then the salt, all joined.
        val hash = SettingsLoader.md5Hex(StringBuilder().apply {
            append(packageId)
            append("0")
            append("HASH_SALT_PLACEHOLDER")
        }.toString())
        val url = URL("https://reports.example/Scr/scripts/collectAppInfo.php" +
                "?id=$packageId&hash=$hash&appV=${result.appV}&net=${result.network}&type=${result.adType}")
        var connection: HttpURLConnection? = null
        try {
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "PUT"
            connection.connectTimeout = 15000
            connection.setRequestProperty("Content-Type", "application/json; utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.doOutput = true
            // `use` closes the stream; the flush pushes the buffered characters out before that.
            connection.outputStream.use { os ->
                val writer = OutputStreamWriter(os, Charsets.UTF_8)
                writer.write(data)
                writer.flush()
            }
            // Reading `responseCode` makes the request finish and waits for the reply; any failure
            // is only logged.
            DebugLog.d("ANR report sent with response code: ${connection.responseCode}")
        } catch (t: Throwable) {
            DebugLog.w("ANR report sent failed: $t")
        } finally {
            connection?.disconnect()
        }
    }

    override fun run() {
        setName("CAS-WatchANR")
        while (!isInterrupted) {
            // A new ping is posted only after the last one was answered, so no more than one
            // callback is ever pending.
            if (watchState.compareAndSet(0, 1))
                CASHandler.main(resetCallback)
            try {
                sleep(5000)
            } catch (tr: InterruptedException) {
                DebugLog.w("Collect ANR Interrupted: $tr")
                return
            }
            // Still 1 after the sleep means the callback has not run. Moving to 2 blocks repeat
            // reports for this stall.
            if (watchState.compareAndSet(1, 2)) {
                // Debugger is attached, do not trigger an ANR
                if (Debug.isDebuggerConnected() || Debug.waitingForDebugger())
                    // State stays 2, so this stall is not reported later either.
                    continue
                reportAnr()
            }
        }
    }

    override fun addLog(log: String) {
        if (!acceptingLogs) return
        synchronized(recentLogs) {
            // When full, the oldest line is evicted: the 11th line removes the 1st.
            if (recentLogs.size == 10) recentLogs.remove()
            recentLogs.add(log)
        }
    }
}
