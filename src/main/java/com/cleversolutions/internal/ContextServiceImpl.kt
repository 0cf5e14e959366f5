/*
 * Tracks the app's activities and exposes the current one, plus the application context, through
 * ContextService, driven by Application lifecycle callbacks. The companion object registers itself
 * as those callbacks in init and posts tasks to CASHandler that push an activity on start or
 * resume and remove it on destroy. The instance keeps these activities as a synchronized list of
 * weak references. A pause schedules a 2000 ms task that sets paused and notifies
 * InterstitialTimer. A resume cancels that task if it is still pending, clears paused if it was
 * set, and runs queued pending actions once. The companion also keeps mediation managers by ID and
 * checks whether this is the main process.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.app.Application.ActivityLifecycleCallbacks
import android.content.Context
import android.os.Bundle
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.mediation.MediationRegistry
import java.lang.ref.WeakReference
import java.util.HashSet

/**
 * Only the companion's init creates an instance, at most once.
 */
internal class ContextServiceImpl private constructor(application: Application) : ContextService {

    override val context: Context = application.applicationContext
    override val contextOrNull: Context
        get() = context
    /**
     * The newest activity is at the end; weak references let destroyed activities be collected
     * while still listed.
     */
    private val activities = ArrayList<WeakReference<Activity>>()
    override val activityOrNull: Activity?
        @AnyThread
        get() {
            // Scans from newest to oldest and returns the first activity that is not finishing.
            // Cleared and finishing entries are removed along the way, but the newest finishing
            // one is kept as a fallback. Example: [A, B finishing] removes B and returns A; [B
            // finishing] empties the list and returns B.
            var result: Activity? = null
            synchronized(activities) {
                for (i in activities.lastIndex downTo 0) {
                    val activity = activities[i].get()
                    if (activity != null) {
                        if (!activity.isFinishing) return activity
                        if (result == null) result = activity
                    }
                    activities.removeAt(i)
                }
            }
            return result
        }

    @WorkerThread
    fun pushActivity(activity: Activity) {
        synchronized(activities) {
            // Compacts out earlier entries of the activity and stores it after the remaining ones
            var writeIndex = 0
            if (activities.isNotEmpty()) {
                // Pushing the activity that is already on top changes nothing and skips the log.
                if (activities.last().get() == activity) return
                val size = activities.size
                var readIndex = 0
                while (readIndex < size) {
                    if (activities[readIndex].get() != activity) {
                        if (readIndex != writeIndex) activities[writeIndex] = activities[readIndex]
                        writeIndex++
                    }
                    readIndex++
                }
            }
            // Example: [A, B, C] with A pushed compacts to B, C with writeIndex 2, then overwrites
            // slot 2, giving [B, C, A].
            if (writeIndex == activities.size) {
                activities.add(WeakReference(activity))
            } else {
                activities[writeIndex] = WeakReference(activity)
            }
        }
        Logger.logInfo("Main activity changed")
    }

    @WorkerThread
    fun removeActivity(activity: Activity) {
        synchronized(activities) {
            var writeIndex = 0
            var readIndex = 0
            val size = activities.size
            while (readIndex < size) {
                val entry = activities[readIndex]
                val ref = entry.get()
                // Keeps only entries that are still alive, are not the destroyed activity, and are
                // not finishing, preserving their order.
                if (ref != null && ref != activity && !ref.isFinishing) {
                    if (writeIndex != readIndex) activities[writeIndex] = entry
                    writeIndex++
                }
                readIndex++
            }
            if (writeIndex < activities.size) {
                // Removes from the end so the remaining indices stay valid during removal.
                for (i in activities.lastIndex downTo writeIndex) {
                    activities.removeAt(i)
                }
            }
        }
    }

    /**
     * Static entry point whose activity lookup delegates to the single instance and returns null
     * before init.
     */
    companion object : ContextService, ActivityLifecycleCallbacks {

        var service: ContextService? = null
        override val activityOrNull: Activity?
            get() = service?.activityOrNull

        /**
         * Weak values let managers be collected; getManager returns null for an unknown ID or a
         * collected manager, and a later registration with the same ID replaces the earlier one.
         */
        private val managers = mutableMapOf<String, WeakReference<MediationManager>>()
        var mediationRegistry: MediationRegistry? = null

        /**
         * Safe to call repeatedly: the appContext guard means the lifecycle callbacks are
         * registered only on the first call.
         */
        fun init(application: Application) {
            if (service == null) service = ContextServiceImpl(application)
            if (appContext == null) {
                appContext = application.applicationContext
                application.registerActivityLifecycleCallbacks(this)
            }
        }

        fun getManager(managerID: String) = managers[managerID]?.get()

        fun registerManager(manager: MediationManager) {
            managers[manager.managerID] = WeakReference(manager)
        }

        private var appContext: Context? = null
        private var pendingJob: CASJob? = null
        /**
         * A set, so the same Runnable added twice before a resume runs only once.
         */
        private val pendingActions = HashSet<Runnable>()
        var paused = false
            private set

        // Falls back to the application context stored in init
        override val contextOrNull: Context?
            get() = (service?.contextOrNull ?: appContext)

        fun addPendingAction(action: Runnable) {
            pendingActions.add(action)
        }

        /**
         * Reports true when the current pid is absent from the running list or when the lookup
         * throws, so it treats uncertainty as the main process.
         */
        fun isMainProcess(application: Application) = try {
            val pid = android.os.Process.myPid()
            val manager = application.getSystemService(Context.ACTIVITY_SERVICE)
                    as ActivityManager
            var myProcess: RunningAppProcessInfo? = null
            for (process in manager.runningAppProcesses) {
                if (process.pid == pid) {
                    myProcess = process
                    break
                }
            }
            myProcess == null || application.packageName == myProcess.processName
        } catch (e: Throwable) {
            Logger.logError("Check main process error:", e)
            true
        }

        override fun onActivityResumed(activity: Activity) {
            // Cancelling the pending timeout means a pause followed by a resume within 2 seconds,
            // such as switching activities, never sets paused.
            pendingJob?.cancel()
            pendingJob = null
            CASHandler.post(ActivityResumeTask(
                    activity
            ))
        }

        override fun onActivityStarted(activity: Activity) {
            (service as? ContextServiceImpl)?.also {
                // Start and resume both push, and the second push of the same activity returns
                // early because it is already on top.
                CASHandler.post(AddActivityTask(
                        it,
                        activity
                ))
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            (service as? ContextServiceImpl)?.also {
                CASHandler.post(RemoveActivityTask(
                        it,
                        activity
                ))
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityPaused(activity: Activity) {
            pendingJob = CASHandler.post(2000, PausedTimeoutTask.instance)
        }

        override fun onActivityStopped(activity: Activity) {}

        class ActivityResumeTask(
                private val activity: Activity
        ) : Runnable {
            override fun run() {
                (service as? ContextServiceImpl)?.pushActivity(activity)
                // InterstitialTimer only gets onResume if the pause timeout actually fired.
                if (paused) {
                    paused = false
                    InterstitialTimer.controller.onResume(activity)
                }
                if (pendingActions.isNotEmpty()) {
                    // Each action's exception is logged so the rest still run; the set is cleared
                    // only after all have been tried.
                    pendingActions.forEach {
                        try {
                            it.run()
                        } catch (e: Throwable) {
                            Logger.logError("Application resume", e)
                        }
                    }
                    pendingActions.clear()
                }
            }
        }

        class AddActivityTask(
                private val service: ContextServiceImpl,
                private val activity: Activity
        ) : Runnable {
            override fun run() {
                service.pushActivity(activity)
            }
        }

        class RemoveActivityTask(
                private val service: ContextServiceImpl,
                private val activity: Activity
        ) : Runnable {
            override fun run() {
                service.removeActivity(activity)
            }
        }

        /**
         * One shared instance is posted for every pause.
         */
        class PausedTimeoutTask : Runnable {
            override fun run() {
                paused = true
                InterstitialTimer.controller.onPause()
            }

            companion object {
                val instance = PausedTimeoutTask()
            }
        }

    }
}
