package com.velvovik.sdk.base

import android.os.HandlerThread
import android.os.Looper
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.velvovik.internal.impl.JobHandler
import com.velvovik.internal.impl.WorkerThreadFactory
import com.velvovik.internal.services.Session
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Holds the main-thread handler, one background HandlerThread and a small IO pool.
 */
object CASHandler {

    private val backgroundHandler: JobHandler
    private val mainHandler: JobHandler
    /**
     * Fixed at 4 threads over an unbounded queue: extra tasks wait and never add threads. Idle
     * threads, core ones included, end after 5 seconds.
     */
    private val executor = ThreadPoolExecutor(
        4, 4, 5, TimeUnit.SECONDS, LinkedBlockingQueue(),
        WorkerThreadFactory()
    ).apply { allowCoreThreadTimeOut(true) }

    init {
        // The background thread is started once and never quit, so its looper lives as long as the
        // process.
        val thread = HandlerThread("CASHandler")
        mainHandler = JobHandler(Looper.getMainLooper())
        thread.start()
        backgroundHandler = JobHandler(thread.looper)
    }

    internal val handler: JobHandler
        get() = backgroundHandler

    /**
     * Check network connectivity.
     *
     * @return true when the network is connected.
     */
    fun isNetworkConnected(): Boolean {
        return Session.networkState.isConnected()
    }

    /**
     * Queues the [Runnable] to thread.
     *
     * @param action the [Runnable] will be added to the thread.
     */
    fun selft(@WorkerThread action: Runnable) {
        backgroundHandler.schedule(0, action)
    }

    /**
     * Queues the [Runnable] to thread.
     *
     * @param action the [Runnable] will be added to the thread.
     */
    fun post(@WorkerThread action: Runnable) {
        backgroundHandler.post(action)
    }

    /**
     * Causes action to be added to the message queue, to be run after the specified amount of time elapses.
     * The [Runnable] will be run on the thread to which this handler is attached.
     *
     * @param delayMillis The delay (in milliseconds) until the [Runnable] will be executed.
     */
    fun post(delayMillis: Int, @WorkerThread action: Runnable): CASJob? {
        return backgroundHandler.schedule(delayMillis, action)
    }

    /**
     * Queues the [Runnable] to mainThread.
     *
     * @param action the [Runnable] will be added to the mainThread.
     */
    fun main(@MainThread action: Runnable) {
        mainHandler.schedule(0, action)
    }

    /**
     * Causes action to be added to the UI message queue,
     * to be run after the specified amount of time elapses.
     * The [Runnable] will be run on the thread to which this handler is attached.
     *
     * @param delayMillis The delay (in milliseconds) until the [Runnable] will be executed.
     */
    fun main(delayMillis: Int, @MainThread action: Runnable): CASJob? {
        return mainHandler.schedule(delayMillis, action)
    }

    /**
     * Runs the specified action.
     * If current thread is UI then action invoke directly.
     * If current thread not UI then action post in UI Queue and use FutureTask to set wait.
     * @param action the [Callable] to run.
     * @return result of action.
     */
    fun <T> awaitMain(timeout: Long = 0, @MainThread action: Callable<T>): T {
        // On the main looper the action runs inline; posting and then blocking on the same thread
        // would deadlock.
        return if (mainHandler.looper == Looper.myLooper()) {
            action.call()
        } else {
            val task = FutureTask(action)
            mainHandler.post(task)
            // The timeout is in seconds, and 0 waits with no limit. A timed wait can throw
            // TimeoutException; exceptions from the action come back through FutureTask.get.
            if (timeout == 0L) task.get() else task.get(timeout, TimeUnit.SECONDS)
        }
    }

    /**
     * Runs on the 4-thread pool, not on the background looper, so blocking IO does not stall
     * scheduled jobs.
     */
    fun postIO(action: Runnable) {
        executor.execute(action)
    }

}
