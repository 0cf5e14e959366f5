package com.cleversolutions.basement

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import android.util.Log
import androidx.annotation.BinderThread
import androidx.annotation.MainThread
import androidx.annotation.RequiresPermission
import androidx.annotation.WorkerThread
import com.cleversolutions.internal.NetworkConnectivityChecker
import com.cleversolutions.internal.ServiceContext
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Combined Worker, IO and Main Thread Handlers
 */
object CASHandler {

    private val workerThread = HandlerThread("CASHandler", Process.THREAD_PRIORITY_BACKGROUND)
    private val ioThread = HandlerThread("CASHandlerIO", Process.THREAD_PRIORITY_BACKGROUND)
    private val mainHandler: Handler = SafeHandler(Looper.getMainLooper())
    private val workerHandler: Handler
    private val ioHandler: Handler

    init {
        workerThread.start()
        workerHandler = SafeHandler(workerThread.looper)

        ioThread.start()
        ioHandler = SafeHandler(ioThread.looper)
    }

    private var networkMonitor: NetworkConnectivityChecker? = null
    /**
     * @return `true` if your application currently have internet connetion
     * or the network monitor is not started.
     * `false` if have no access to Internet by Network Type.
     */
    fun isNetworkConnected(): Boolean {
        // Before startNetworkMonitor has been called, the connection is assumed to be available.
        return networkMonitor?.isConnected() ?: true
    }

    /**
     * Start network monitoring if it is not started yet.
     */
    @RequiresPermission("android.permission.ACCESS_NETWORK_STATE")
    fun startNetworkMonitor(context: Context) {
        if (networkMonitor == null) {
            networkMonitor = NetworkConnectivityChecker.ConnectivityCheckerFactory().create(context, ioHandler)
        }
    }

    /**
     * Run the specified Runnable on the [workerThread].
     * The [action] is immediately run synchronously if the current thread is the [workerThread],
     * otherwise it posts the [action] to the [Handler] of [workerThread].
     */
    fun selft(@WorkerThread action: Runnable) {
        // Only on the worker thread is the action run inline, and its exceptions are logged here;
        // posted actions are guarded by SafeHandler instead.
        if (workerThread == Thread.currentThread()) {
            try {
                action.run()
            } catch (e: Throwable) {
                Log.e("CAS", "Catch CallHandler:" + e.javaClass.name, e)
            }
        } else
            workerHandler.post(action)
    }

    /**
     * Causes the Runnable action to be added to the workeThread's message queue.
     */
    fun post(@WorkerThread action: Runnable) {
        workerHandler.post(action)
    }

    /**
     * Causes the Runnable action to be added to the workeThread's message queue.
     * after the specified amount of time elapses.
     * The runnable will run on the Worker Thread.
     *
     * @param delayMillis The delay value in milisecconds. if 0 the Runnable is posted without delay and null returned
     */
    fun post(delayMillis: Long, @WorkerThread action: Runnable): CASJob? {
        // A zero delay posts plainly with nothing to cancel, so callers must accept a null job.
        if (delayMillis == 0L) {
            workerHandler.post(action)
            return null
        }
        val job = DelayedJob(action, workerHandler)
        workerHandler.postDelayed(job, delayMillis)
        return job
    }

    /**
     * Post existing job on worker thread
     */
    fun postJob(delayMillis: Long, @WorkerThread job: CASJob) {
        // The job is rebound to the worker handler, so a later cancel removes it from this queue.
        job.thread = workerHandler
        workerHandler.postDelayed(job, delayMillis)
    }

    /**
     * Create and start loop action with interval.
     * The next iteration is scheduled while [action] returns true.
     */
    fun repeating(milliseconds: Long, @WorkerThread action: () -> Boolean): CASJob {
        val job = RepeatingJob(milliseconds, action, workerHandler)
        job.schedule()
        return job
    }

    /**
     * Always call Runnable after Network connection is established.
     *
     * @return TRUE if Network connection is established on current time.
     * FALSE and will call [action] later.
     */
    fun validateOrPost(@WorkerThread action: Runnable): Boolean {
        // The service context check comes first; while it is not ready, the action is retried
        // after 2 seconds even if the network is up.
        if (ServiceContext.isNotReady()) {
            // the service context is not ready,
            // so the action is delayed for 2 seconds
            post(2000, action)
            return false
        }

        // Returning true means action was not scheduled, so the caller must go on itself.
        if (isNetworkConnected()) {
            // network is ready, we do not need to wait
            return true
        }

        // no connection, we will call action in 2 seconds
        post(2000, action)
        return false
    }

    /******* UI Thread ********/
    /**
     * Run the specified Runnable on the [mainHandler].
     * The [action] is immediately run synchronously if the current thread is the [mainHandler],
     * otherwise it posts the [action] to the [Handler] of [mainHandler].
     */
    fun main(@MainThread action: Runnable) {
        if (mainHandler.looper.thread == Thread.currentThread()) {
            try {
                action.run()
            } catch (e: Throwable) {
                Log.e("CAS", "Catch CallHandler:" + e.javaClass.name, e)
            }
        } else
            mainHandler.post(action)
    }

    /**
     * Causes the Runnable action to be added to the mainHandler's message queue.
     * after the specified amount of time elapses.
     * The runnable will run on the UI thread.
     *
     * @param delayMillis The delay value in miliseconds. if less then 1 then [action] is passed to [main] without delay.
     */
    fun main(delayMillis: Long, @MainThread action: Runnable): CASJob? {
        // Zero and negative delays both fall through to main, which may run the action
        // synchronously and returns no job.
        if (delayMillis < 1) {
            main(action)
            return null
        }

        val job = DelayedJob(action, mainHandler)
        mainHandler.postDelayed(job, delayMillis)
        return job
    }

    /**
     * Run [action] on the main thread and wait for its result.
     *
     * @param timeout The timeout in seconds to wait for result.
     * 0 - unlimited wait [action] complete.
     * @param action The Callable you want load in Hadler.
     */
    fun <T> awaitMain(timeout: Long, @MainThread action: Callable<T>): T {
        // On the main thread the action is called directly, because posting and then blocking
        // would wait on this same thread forever.
        if (mainHandler.looper.thread == Thread.currentThread())
            return action.call()

        val maintask = FutureTask(action)
        mainHandler.post(maintask)
        if (timeout == 0L)
            // A timeout of 0 waits without limit; otherwise get throws TimeoutException once the
            // timeout in seconds runs out.
            return maintask.get()
        return maintask.get(timeout, TimeUnit.SECONDS)
    }

    /**
     * Create and start loop action with interval on Main Thread.
     * The next iteration is scheduled while [action] returns true.
     */
    fun mainRepeating(milliseconds: Long, @MainThread action: () -> Boolean): CASJob {
        val job = RepeatingJob(milliseconds, action, mainHandler)
        job.schedule()
        return job
    }


    /******* IO Thread ********/
    /**
     * Run the specified Runnable on the [ioHandler].
     */
    fun postIO(@BinderThread action: Runnable) {
        ioHandler.post(action)
    }

    /**
     * Causes the Runnable action to be added to the IOHandler's message queue.
     * after the specified amount of time elapses.
     * The runnable will run on the IO thread.
     *
     * @param delayMillis The delay value in milliseconds.
     */
    fun postIO(delayMillis: Long, @BinderThread action: Runnable): CASJob {
        val job = DelayedJob(action, ioHandler)
        ioHandler.postDelayed(job, delayMillis)
        return job
    }

    /**################################
     * Local Handler Adapter with error logs
     * #################################
     */
    private class SafeHandler(looper: Looper) : Handler(looper) {
        /**
         * Exceptions from any posted message are logged instead of propagating, so one failing
         * action does not end the thread loop.
         */
        override fun dispatchMessage(msg: Message) {
            try {
                super.dispatchMessage(msg)
            } catch (e: Throwable) {
                Log.e("CAS", "Catch CallHandler:" + e.javaClass.name, e)
            }
        }
    }

    private class DelayedJob(
        private val action: Runnable,
        private var handler: Handler?) : CASJob {
        private val active = AtomicBoolean(true)

        override fun getThread(): Handler? {
            return handler
        }

        override fun setThread(handler: Handler?) {
            this.handler = handler
        }

        override fun isActive(): Boolean {
            return active.get()
        }

        override fun cancel() {
            // getAndSet makes cancel and run mutually exclusive, so the action runs at most once
            // and is never run after a successful cancel.
            if (active.getAndSet(false)) {
                handler?.removeCallbacks(this)
            }
        }

        override fun run() {
            // The active flag is cleared before the action runs, so isActive reports false while
            // it is executing.
            if (active.getAndSet(false)) {
                action.run()
            }
        }
    }

    private class RepeatingJob(
        private val intervalMillis: Long,
        private val work: () -> Boolean,
        private var handler: Handler?) : CASJob {
        private val active = AtomicBoolean(true)

        override fun getThread(): Handler? {
            return handler
        }

        override fun setThread(handler: Handler?) {
            this.handler = handler
        }

        override fun isActive(): Boolean {
            return active.get()
        }

        override fun cancel() {
            if (active.getAndSet(false)) {
                handler?.removeCallbacks(this)
            }
        }

        fun schedule() {
            handler?.let {
                // postDelayed returns false when the looper is exiting; the job is then marked
                // inactive, because no further iteration will occur.
                if (!it.postDelayed(this, intervalMillis)) {
                    Log.e("CAS", "CallHandler repeating invalid POST")
                    active.set(false)
                }
            }
        }

        override fun run() {
            // A cancel that lands after this message was dequeued still stops the job here, before
            // work runs.
            if (!active.get()) return
            // Each iteration is rescheduled only after work finishes, so the interval is measured
            // from the end of one run to the start of the next.
            if (work()) {
                schedule()
            } else {
                active.set(false)
            }
        }
    }
}
