/*
 * Tracks the application context, the app's recent activities, registered managers and whether the
 * app is in the foreground. The companion acts as a process-wide singleton: attach creates one
 * ServiceContext and registers the companion for activity lifecycle callbacks. Each callback posts
 * a task to CASHandler, and those tasks update the instance's activity list through
 * setMainActivity and removeActivity. A pause schedules a task two seconds later that marks the
 * app as backgrounded and pauses every manager. A resume inside that window cancels it, and a
 * resume after it clears the flag and calls InterstitialTimer.tryShow. Activities and managers are
 * held through weak references.
 */
package com.cleversolutions.internal

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.mediation.MediationManagerImpl
import java.lang.ref.WeakReference

@SuppressLint("StaticFieldLeak")
internal class ServiceContext private constructor(application: Application) : ContextService {

    private val applicationContext: Context = application.applicationContext
    /**
     * Ordered from oldest to newest, so the last live entry is the main activity; weak references
     * let the system collect activities that have closed.
     */
    private val activities = ArrayList<WeakReference<Activity?>>()

    /**
     * Both context properties return the application context, so the instance never yields null.
     */
    override val context: Context
        get() {
            return applicationContext
        }

    override val contextOrNull: Context
        get() {
            return applicationContext
        }

    @get:AnyThread
    override val activityOrNull: Activity?
        get() {
            // Walks from newest to oldest and returns the first activity that is not finishing.
            // Cleared and finishing entries are removed along the way, and the newest finishing
            // one is kept as a fallback. Example: with [A live, B finishing, C cleared], C is
            // removed, B is removed and remembered, and A is returned, leaving [A].
            var lastNoFinished: Activity? = null
            synchronized(activities) {
                for (i in activities.lastIndex downTo 0) {
                    val activity = activities[i].get()
                    if (activity != null) {
                        if (!activity.isFinishing)
                            return activity
                        if (lastNoFinished == null)
                            lastNoFinished = activity
                    }
                    // Removing while walking backward keeps the lower indices that are still to be
                    // visited valid.
                    activities.removeAt(i)
                }
            }
            return lastNoFinished
        }

    @WorkerThread
    fun setMainActivity(activity: Activity) {
        synchronized(activities) {
            var keepCount = 0
            if (activities.isNotEmpty()) {
                val lastActivity = activities.last().get()
                // Nothing changes when the activity is already the newest entry.
                if (lastActivity == activity) return
                for (index in activities.indices) {
                    val target = activities[index].get()
                    if (target != activity) {
                        if (index != keepCount)
                            activities[keepCount] = activities[index]
                        keepCount++
                    }
                }
            }
            if (keepCount == activities.size) {
                activities.add(WeakReference(activity))
            } else {
                activities[keepCount] = WeakReference(activity)
            }
        }
        DebugLog.d("Main activity changed")
    }

    @WorkerThread
    fun removeActivity(activity: Activity) {
        synchronized(activities) {
            var keepCount = 0
            for (index in activities.indices) {
                val value = activities[index]
                val activityValue = value.get()
                if (activityValue != null && activityValue != activity && !activityValue.isFinishing) {
                    if (index != keepCount)
                        activities[keepCount] = value
                    keepCount++
                }
            }
            if (keepCount < activities.size) {
                // Removing from the end backward avoids shifting the elements that remain.
                for (i in activities.lastIndex downTo keepCount) {
                    activities.removeAt(i)
                }
            }
        }
    }

    companion object : ContextService, Application.ActivityLifecycleCallbacks {

        private var appContext: Context? = null
        var contextService: ContextService? = null
        /**
         * Keyed by manager ID; the weak reference lets a manager that is no longer used be
         * collected, after which lookups return null.
         */
        private val managers = mutableMapOf<String, WeakReference<MediationManager?>>()
        private var job: CASJob? = null

        /**
         * Set by the delayed pause task and cleared by the next resume task.
         */
        var resumeCheckPending = false
            private set
        var currentManager: MediationManagerImpl? = null

        /** No application is attached yet. */
        fun isNotReady() = contextService == null

        /** The app left the foreground and has not returned yet. */
        fun isInBackground() = resumeCheckPending

        /**
         * Callbacks are registered only once, because appContext is set only once. If a custom
         * contextService is already set, no ServiceContext is created, and the lifecycle tasks
         * then skip activity tracking.
         */
        @Synchronized
        fun attach(application: Application) {
            if (contextService == null)
                contextService = ServiceContext(application)
            if (appContext == null) {
                appContext = application.applicationContext
                application.registerActivityLifecycleCallbacks(this)
            }
        }

        fun getManager(managerID: String): MediationManager? {
            return managers[managerID]?.get()
        }

        fun registerManager(manager: MediationManager) {
            managers[manager.managerID] = WeakReference(manager)
        }

        override val activityOrNull: Activity?
            get() {
                return contextService?.activityOrNull
            }

        override val contextOrNull: Context?
            get() {
                // Falls back to the stored application context when there is no service.
                return contextService?.contextOrNull ?: appContext
            }

        /**
         * Compares the current process name with the package name. If the pid is not found or the
         * check throws, the process counts as main.
         */
        fun isMainProcess(application: Application): Boolean {
            return try {
                val pid = android.os.Process.myPid()
                val manager = application
                    .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                manager.runningAppProcesses.find { it.pid == pid }?.let {
                    application.packageName == it.processName
                } ?: true
            } catch (e: Throwable) {
                Log.e("CAS", "Catch Check main process error::${e.javaClass.name}", e)
                true
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {
            (contextService as? ServiceContext)?.let {
                CASHandler.post(ActivityStartedTask(it, activity))
            }
        }

        override fun onActivityResumed(activity: Activity) {
            // Cancelling the pending pause task means a quick switch between activities is not
            // treated as leaving the foreground.
            job?.cancel()
            job = null
            CASHandler.post(ActivityResumeTask(activity))
        }

        override fun onActivityPaused(activity: Activity) {
            // Delaying the background check by 2000 ms gives another activity time to resume and
            // cancel it.
            job = CASHandler.post(2000L, ActivityPauseTask)
        }

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            (contextService as? ServiceContext)?.let {
                CASHandler.post(ActivityDestroyedTask(it, activity))
            }
        }

        private class ActivityResumeTask(private val activity: Activity) : Runnable {
            override fun run() {
                (contextService as? ServiceContext)?.setMainActivity(activity)
                // The interstitial check runs only on the first resume after a real background
                // period.
                if (resumeCheckPending) {
                    resumeCheckPending = false
                    InterstitialTimer.tryShow(activity)
                }
            }
        }

        private object ActivityPauseTask : Runnable {
            override fun run() {
                // Runs 2 seconds after a pause unless another activity resumed meanwhile: the app
                // has left the foreground, even while its paused activity still exists.
                resumeCheckPending = true
                // Managers whose reference has been cleared are skipped.
                managers.values.forEach {
                    it.get()?.onPause()
                }
            }
        }

        private class ActivityStartedTask(
            val serviceContext: ServiceContext,
            val activity: Activity
        ) : Runnable {
            override fun run() {
                // Runs on the CASHandler thread, which keeps this work off the lifecycle callback.
                serviceContext.setMainActivity(activity)
            }
        }

        private class ActivityDestroyedTask(
            val serviceContext: ServiceContext,
            val activity: Activity
        ) : Runnable {
            override fun run() {
                serviceContext.removeActivity(activity)
            }
        }
    }
}
