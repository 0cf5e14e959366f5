/*
 * Runs work on three looper threads: the main thread, a background thread named "CASHandler" and a
 * second background thread named "CASHandlerIO". Each thread has its own SafeHandler, and init
 * starts both background threads when the object is first accessed. Plain posts queue a Runnable
 * directly. Delayed posts wrap the Runnable in an ActionJob that the caller can cancel, and
 * repeating calls build a RepeatingJob that re-posts itself. isNetworkConnected reports real state
 * only after startNetworkMonitor has created a checker, which is driven by ioHandler.
 */
package com.cleversolutions.basement

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.Log
import androidx.annotation.BinderThread
import androidx.annotation.MainThread
import androidx.annotation.RequiresPermission
import androidx.annotation.WorkerThread
import com.cleversolutions.internal.ContextServiceImpl
import com.cleversolutions.internal.NetworkConnectivityChecker
import com.cleversolutions.internal.lifecycle.ProcessLifecycle
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object CASHandler {

    /**
     * Wraps every dispatched message in a try block, so a Throwable from a posted Runnable is
     * logged under tag "CAS" and dropped, and the looper keeps processing later messages.
     */
    private class SafeHandler(looper: Looper) : Handler(looper) {
        override fun dispatchMessage(msg: Message) {
            try {
                super.dispatchMessage(msg)
            } catch (e: Throwable) {
                Log.e("CAS", "Catch CallHandler:" + e.javaClass.name, e)
            }
        }
    }

    /**
     * One-shot cancellable wrapper in which run and cancel both flip the same flag, so whichever
     * comes first wins. The action runs at most once and never runs after cancel.
     */
    private class ActionJob(
        private val action: Runnable,
        handler: Handler?
    ) : CASJob {
        private val active = AtomicBoolean(true)
        override var thread: Handler? = handler

        override val isActive: Boolean
            get() = active.get()

        override fun run() {
            // getAndSet makes a second run of the same job, even if it was posted twice, do
            // nothing.
            if (active.getAndSet(false)) {
                action.run()
            }
        }

        override fun cancel() {
            val thread = thread
            // Removal from the queue is attempted only while the job is still pending and bound to
            // a handler; a job that already ran or was cancelled skips it.
            if (active.getAndSet(false) && thread != null) {
                thread.removeCallbacks(this)
            }
        }
    }

    /**
     * Re-posts itself every intervalMillis while work returns true; work returning false, cancel
     * or a rejected post ends it. Example: interval 1000 with work returning true, true, false
     * runs work three times, at roughly 1 s, 2 s and 3 s after schedule.
     */
    private class RepeatingJob(
        private val intervalMillis: Long,
        private val work: () -> Boolean,
        handler: Handler?
    ) : CASJob {
        private val active = AtomicBoolean(true)
        override var thread: Handler? = handler

        override val isActive: Boolean
            get() = active.get()

        override fun run() {
            // Uses get rather than getAndSet because the flag must stay true across repeated runs.
            if (active.get()) {
                if (work()) {
                    schedule()
                } else {
                    active.set(false)
                }
            }
        }

        fun schedule() {
            val thread = thread
            // postDelayed returns false when the looper is exiting, and the job is then marked
            // inactive; with a null thread nothing is posted and the flag stays true.
            if (thread != null && !thread.postDelayed(this, intervalMillis)) {
                Log.e("CAS", "CallHandler repeating invalid POST")
                active.set(false)
            }
        }

        override fun cancel() {
            val thread = thread
            if (active.getAndSet(false) && thread != null) {
                thread.removeCallbacks(this)
            }
        }
    }

    // MAIN
    private val mainHandler: SafeHandler

    // SAFE
    private val workThread: HandlerThread
    private val workHandler: SafeHandler

    // IO
    private val ioThread: HandlerThread
    private val ioHandler: SafeHandler

    /**
     * Null until startNetworkMonitor runs.
     */
    private var networkChecker: NetworkConnectivityChecker? = null

    init {
        workThread = HandlerThread("CASHandler", android.os.Process.THREAD_PRIORITY_BACKGROUND)
        ioThread = HandlerThread("CASHandlerIO", android.os.Process.THREAD_PRIORITY_BACKGROUND)

        mainHandler = SafeHandler(Looper.getMainLooper())

        // The thread must be started before reading looper, because HandlerThread.getLooper
        // returns null for a thread that has not started.
        workThread.start()
        workHandler = SafeHandler(workThread.looper)

        ioThread.start()
        ioHandler = SafeHandler(ioThread.looper)
    }

    fun isNetworkConnected(): Boolean {
        // Without a running monitor the network is treated as connected
        val checker = networkChecker
        return checker == null || checker.isConnected()
    }

    @RequiresPermission("android.permission.ACCESS_NETWORK_STATE")
    fun startNetworkMonitor(context: Context) {
        // Only the first call creates a checker; later calls, even with another context, change
        // nothing.
        if (networkChecker == null) {
            networkChecker = NetworkConnectivityChecker.ConnectivityCheckerFactory().create(context, ioHandler)
        }
    }

    /**
     * On the work thread the action runs inline, ahead of anything already queued, with the same
     * catch-and-log as SafeHandler; from any other thread it is queued.
     */
    fun selft(@WorkerThread action: Runnable) {
        if (workThread == Thread.currentThread()) {
            try {
                action.run()
            } catch (e: Throwable) {
                Log.e("CAS", "Catch CallHandler:" + e.javaClass.name, e)
            }
        } else {
            workHandler.post(action)
        }
    }

    fun post(@WorkerThread action: Runnable) {
        workHandler.post(action)
    }

    /**
     * A delay of exactly zero is posted directly and returns null, so there is no handle to cancel
     * it; any other delay is wrapped in an ActionJob and that job is returned.
     */
    fun post(delayMillis: Long, @WorkerThread action: Runnable): CASJob? {
        if (delayMillis == 0L) {
            workHandler.post(action)
            return null
        } else {
            val job = ActionJob(action, workHandler)
            workHandler.postDelayed(job, delayMillis)
            return job
        }
    }

    fun postJob(delayMillis: Long, @WorkerThread job: CASJob) {
        // Rebinds the job to workHandler so its cancel removes it from this queue.
        job.thread = workHandler
        workHandler.postDelayed(job, delayMillis)
    }

    fun repeating(milliseconds: Long, @WorkerThread action: () -> Boolean): CASJob {
        // The first run happens after one interval, not immediately.
        return RepeatingJob(milliseconds, action, workHandler).also { it.schedule() }
    }

    /**
     * Returns true only when the app is not paused, not between activities and the network is
     * connected, in which case the caller should run the action itself. Otherwise the action is
     * handed off to a pending list or reposted after 2000 ms, and false tells the caller not to
     * run it too.
     */
    fun validateOrPost(@WorkerThread action: Runnable): Boolean {
        if (ContextServiceImpl.isPaused()) {
            // Under condition "App is background(paused)" add callback in list and wait open app.
            ContextServiceImpl.addPendingAction(action)
        } else if (ProcessLifecycle.isActive()) {
            // Under condition "App between turns" add callback in list and wait open Activity.
            ProcessLifecycle.addPendingAction(action)
        } else {
            if (isNetworkConnected()) return true
            // Wait 2000 ms for Network Interface reconnect
            post(2000, action)
        }
        return false
    }

    fun main(@MainThread action: Runnable) {
        if (mainHandler.looper.thread == Thread.currentThread()) {
            try {
                action.run()
            } catch (e: Throwable) {
                Log.e("CAS", "Catch CallHandler:" + e.javaClass.name, e)
            }
        } else {
            mainHandler.post(action)
        }
    }

    /**
     * Any delay below 1, negatives included, goes through main(action) and may run inline; the
     * overload for the work thread treats only zero that way.
     */
    fun main(delayMillis: Long, @MainThread action: Runnable): CASJob? {
        if (delayMillis < 1L) {
            main(action)
            return null
        } else {
            val job = ActionJob(action, mainHandler)
            mainHandler.postDelayed(job, delayMillis)
            return job
        }
    }

    /**
     * Blocks the caller until the main thread has run action. Called on the main thread, action
     * runs directly and its exceptions propagate as thrown. From another thread the timeout is in
     * seconds and 0 waits without limit; FutureTask.get wraps a failure in ExecutionException, and
     * on timeout it throws TimeoutException while the task stays queued.
     */
    fun <T> awaitMain(timeout: Long, @MainThread action: Callable<T>): T {
        return if (mainHandler.looper.thread == Thread.currentThread()) action.call()
        else {
            val mainFuture = FutureTask(action)
            mainHandler.post(mainFuture)
            if (timeout == 0L) mainFuture.get()
            else mainFuture.get(timeout, TimeUnit.SECONDS)
        }
    }

    fun mainRepeating(milliseconds: Long, @MainThread action: () -> Boolean): CASJob {
        return RepeatingJob(milliseconds, action, mainHandler).also { it.schedule() }
    }

    fun postIO(@BinderThread action: Runnable) {
        ioHandler.post(action)
    }

    /**
     * Unlike post(delayMillis, action), this always returns a job, even for a zero delay.
     */
    fun postIO(delayMillis: Long, @BinderThread action: Runnable): CASJob {
        val job = ActionJob(action, ioHandler)
        ioHandler.postDelayed(job, delayMillis)
        return job
    }
}
