package com.velvovik.mediation

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import androidx.annotation.EmptySuper
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.velvovik.internal.ClassLoaderUtils
import com.velvovik.internal.ListenerRef
import com.velvovik.internal.content.CallbackInvoker
import com.velvovik.internal.content.ContentListener
import com.velvovik.internal.content.RevenueInfo
import com.velvovik.internal.impl.FailedMediationAdapter
import com.velvovik.internal.mediation.BidUnitListener
import com.velvovik.internal.mediation.MediationManager
import com.velvovik.internal.mediation.RemoteKeyBuilder
import com.velvovik.internal.services.Session
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.NativeAdContent
import com.cleversolutions.ads.AdPaidCallback
import java.lang.ref.WeakReference

/**
 * Mediation Agent runs by mediation Adapter and connect with AdNetworks.
 * Simplifies displaying Ads from the project.
 *
 * Implement this abstract class and declare them in your Adapter.
 */
@Suppress("CanBeParameter")
abstract class MediationAgent(placementId: String)
    : MediationUnit(placementId, RemoteKeyBuilder()), MediationInitListener {

    /**
     * Listeners are held weakly, so the agent does not keep them alive. Once collected, they read
     * as null.
     */
    private val contentListenerRef = ListenerRef<ContentListener>(null)

    internal var contentListener: ContentListener?
        get() = contentListenerRef.ref?.get()
        set(value) {
            contentListenerRef.ref = if (value == null) null else WeakReference(value)
        }

    private val loadListenerRef = ListenerRef<BidUnitListener>(null)

    internal var loadListener: BidUnitListener?
        get() = loadListenerRef.ref?.get()
        set(value) {
            loadListenerRef.ref = if (value == null) null else WeakReference(value)
        }

    /**
     * Current platform Context.
     */
    val context: Context
        get() = manager?.context ?: Session.managerContext.context

    /**
     * Current platform Activity for show full-screen Ad.
     */
    fun findActivity(): Activity {
        // A manager context that is not an Activity falls back to the session activity.
        return manager?.context as? Activity ?: Session.managerContext.activity
    }

    /**
     * Tells that this ad will be displayed only after payment.
     */
    var isWaitForPayments = false

    /**
     * If enabled - agent will not be paused if there is no Internet at the time of the call [showAd].
     */
    var isShowWithoutNetwork = true

    /**
     * A value of -1.0 means no price is known yet.
     */
    final override var cpm = -1.0

    /**
     * Отправляет запрос на инициализацию сети.
     * @param net Идентификатор сети для инициализации.
     * Если сеть не найдена, уведомит через [onMediationInitialized].
     */
    @WorkerThread
    fun initNetwork(net: String) {
        val adapter = Session.adapters.findAdapter(net)
        if (adapter == null)
            onMediationInitialized(FailedMediationAdapter(net, "Not found"))
        else if (adapter.isInitialized())
            onMediationInitialized(adapter)
        else {
            log("Wait end of initialization $net")
            adapter.initialize(this)
        }
    }

    /**
     * Данный метод вызывается при ожидании окончания инициализации MediationAdapter.
     *
     * Возможно два варианта вызова этого метода.
     * Сразу - если адаптер уже инициализирован.
     * Асинхронно - после окончания инициализации адаптера.
     *
     * @param wrapper MediationAdapter запрошенной сети.
     * Не Null. Может быть [FailedMediationAdapter].
     */
    @WorkerThread
    @EmptySuper
    override fun onMediationInitialized(wrapper: MediationAdapter) {
        throw NotImplementedError()
    }

    /**
     * This method set Cost-Per-Mille accuracy as Footer.
     * Use when ad network not return
     * Cost-Per-Mille on full-screen callbacks
     */
    @WorkerThread
    protected fun setFooterECPM() {
        // A cpm of -0.1 is the footer marker. It stays below the -0.1 threshold that initManager
        // needs before it will overwrite cpm.
        cpm = -0.1
        setPriceAccuracy(2)
    }

    @WorkerThread
    abstract fun requestAd()

    /**
     * If ad network dont have options to handle the errors of showing Ad
     * show Ad from here.
     */
    @MainThread
    abstract fun showAd(activity: Activity)

    @AnyThread
    override fun isAdCached(): Boolean {
        // Status code 3 is the only status that counts as cached.
        return getStatusCode() == 3
    }

    @WorkerThread
    @CallSuper
    override fun disposeAd() {
        super.disposeAd()
        // The listeners are cleared after the superclass dispose, so no callbacks reach them once
        // the agent is disposed.
        contentListener = null
        loadListener = null
        log("Disposed", true)
    }

    @MainThread
    @EmptySuper
    protected open fun onRequestMainThread() {

    }

    /** Launches request on Main thread */
    protected fun requestMainThread() {
        CASHandler.main(AgentTask(this, 11))
    }

    /**
     * Calls when [destroyMainThread] is called with a non-null target.
     * Need to destroy the created instances of the SDK.
     */
    @MainThread
    protected open fun onDestroyMainThread(target: Any) {

    }

    /**
     * Destroys the target on the Main thread through [onDestroyMainThread]
     * and waits for it with a limited timeout.
     */
    @AnyThread
    protected fun destroyMainThread(target: Any?) {
        // A null target does nothing, so onDestroyMainThread always receives a non-null value.
        if (target == null) return
        try {
            // Waits up to 15 on the main thread. A timeout or any other throwable is only logged
            // as a warning.
            CASHandler.awaitMain(15L, AgentTask(this, 22, target))
        } catch (e: Throwable) {
            warning(e.toString())
        }
    }

    /**
     * This method must be called if the Ad is ready to be displayed.
     * This can also be called from the UI thread from the callback.
     */
    @CallSuper
    open fun onAdLoaded() {
        CASHandler.post(AgentTask(this, 0))
    }

    /**
     * This method must be called if the Ad is ready to be displayed.
     * This can also be called from the UI thread from the callback.
     * @param ad the raw Ad object for Native Content.
     */
    open fun onNativeAdLoaded(ad: NativeAdContent) {
        onAdLoaded()
    }

    fun onAdFailedToLoad(code: Int) {
        onAdFailedToLoad(null, code, -1)
    }

    /**
     * When [delay] = 0 the failure is dispatched through [CASHandler.selft],
     * otherwise it is posted to the common queue.
     */
    @CallSuper
    open fun onAdFailedToLoad(message: String?, code: Int, delay: Int = -1) {
        val runnable = Runnable {
            // A null message is replaced with the text ClassLoaderUtils gives for the code.
            onRequestFailed(message ?: ClassLoaderUtils.errorMessage(code), code, delay)
        }
        // A zero delay runs the failure through CASHandler.selft, and any other delay, including
        // the default -1, posts it to the common queue.
        if (delay == 0) CASHandler.selft(runnable)
        else CASHandler.post(runnable)
    }

    open fun onAdShown() {
        contentListener?.onShown(this)
    }

    @Deprecated("Use new isWaitForPayments property instead.")
    open fun onAdShownNotPaid() {
        isWaitForPayments = true
        contentListener?.onShown(this)
    }

    fun onAdClicked() {
        contentListener?.apply {
            log("Click")
            CallbackInvoker(callback).dispatch(0, Unit)
            // Flag bit 8 marks that a click was already counted. The callback is dispatched on
            // every click, but onClick runs only for the first one.
            if (flags and 8 != 8) {
                flags = flags or 8
                onClick("Click", this@MediationAgent)
            }
        }
    }

    fun onAdCompleted() {
        contentListener?.onCompleted()
    }

    /**
     * Closed by user
     */
    open fun onAdClosed() {
        contentListener?.apply {
            // The close is posted with a 200 delay, and it carries the listener captured at the
            // time of the call.
            CASHandler.post(200, AgentTask(this@MediationAgent, 4, this))
        }
    }

    fun onAdRevenuePaid(revenue: Double, precision: Int) {
        contentListener?.apply {
            // Flag bit 2 set on the listener suppresses all revenue reporting for this content.
            if (flags and 2 == 2) return
            val info: RevenueInfo = if (revenue > 0.0) {
                val ecpm = cpm / 1000.0
                // The comparison uses a fifth of the per-impression value, so a drop of more than
                // 20% is logged even though the message says 10%. For example, with cpm 2.0 the
                // value is 0.002, and a revenue of 0.0015 gets logged.
                if (ecpm - revenue > ecpm / 5)
                    log("Revenue fell more than 10%")
                RevenueInfo(adType, network, identifier, creativeIdentifier, precision, revenue)
            } else {
                RevenueInfo(this@MediationAgent, 0.0, 2)
            }
            onRevenuePaid(this@MediationAgent, info)
            if (callback is AdPaidCallback)
                CallbackInvoker(callback).dispatch(6, info)
        }
    }

    fun onAdRevenuePaid() {
        contentListener?.apply {
            if (flags and 2 == 2) return
            val info = RevenueInfo(this@MediationAgent)
            onRevenuePaid(this@MediationAgent, info)
            if (callback is AdPaidCallback)
                CallbackInvoker(callback).dispatch(6, info)
        }
    }

    /**
     * call if ad is not ready to show method was called
     */
    fun onAdNotReadyToShow() {
        onAdFailedToShow(Error("Ad not ready"))
    }

    @Deprecated(
        message = "Use Throwable parameter instead",
        replaceWith = ReplaceWith("onAdFailedToShow(Error(error))")
    )
    open fun showFailed(error: String) {
        onAdFailedToShow(Error(error))
    }

    /**
     * Dispatch failed to show operation to the Content Listener.
     */
    fun onAdFailedToShow(error: Throwable) {
        val listener = contentListener
        if (listener != null)
            // The listener is captured now, so the failure still reaches it even if the listener
            // is cleared before the task runs.
            CASHandler.post(AgentTask(this, 12, listener, error))
        else warning("Show failed skipped because Content Listener is Null")
    }

    fun log(message: String) {
        log(message, false)
    }

    fun log(message: String, verbose: Boolean) {
        manager?.apply {
            // Debug and verbose logs are dropped when session logging is off or there is no
            // manager. Warnings still print whenever a manager is set.
            if (!Session.loggingEnabled) return
            Log.println(if (verbose) Log.VERBOSE else Log.DEBUG, "CAS.AI",
                logPrefix() + " [" + networkInfo.identifier + "] " + message)
        }
    }

    fun warning(message: String) {
        manager?.apply {
            Log.println(Log.WARN, "CAS.AI",
                logPrefix() + " [" + networkInfo.identifier + "] " + message)
        }
    }

    fun logAnalytics(eventName: String, content: Bundle) {
        val analytics = Session.analytics
        // Flag bit 8 on the analytics service turns off event logging.
        if (analytics.flags and 8 != 8)
            analytics.logEvent(eventName, content)
    }

    @WorkerThread
    internal open fun initManager(manager: MediationManager, ecpm: Double, netInfo: MediationInfo) {
        error = ""
        this.manager = manager
        networkInfo = netInfo
        // An ecpm of -0.1 or lower leaves the current cpm unchanged.
        if (ecpm > -0.1)
            cpm = ecpm
    }

    @WorkerThread
    final override fun beginRequest() {
        super.beginRequest()
        // The request goes ahead without a load listener, but the result will then reach no one
        // but the manager.
        if (loadListener == null)
            warning("Request listener not set")
        requestAd()
    }

    final override fun onRequestTimeout() {
        super.onRequestTimeout()
        log("Load timeout", true)
        manager?.onAgentStateChanged(this)
        loadListener?.onFailedToLoad(this)
    }

    @WorkerThread
    final override fun onRequestSuccess() {
        manager?.apply {
            if (Session.loggingEnabled) {
                Log.println(Log.DEBUG, "CAS.AI", logPrefix() + " [" + networkInfo.identifier + "] " +
                        "Loaded [" + lastResponseTime + " ms]")
            }
        }
        super.onRequestSuccess()
        // The superclass has already updated the status, so a load that does not leave the status
        // at cached is turned into a failure.
        if (isAdCached()) {
            manager?.onAgentStateChanged(this)
            loadListener?.onLoaded(this)
        } else {
            // Code 0 with delay -1 sends the failure through the normal path.
            onRequestFailed("Loaded but not cached", 0, -1)
        }
    }

    @WorkerThread
    final override fun onRequestFailed(message: String, errorCode: Int, delay: Int) {
        manager?.apply {
            if (Session.loggingEnabled) {
                Log.println(Log.VERBOSE, "CAS.AI", logPrefix() + " [" + networkInfo.identifier + "] " +
                        "Failed to load: " + message + " [" + lastResponseTime + " ms]")
            }
        }
        super.onRequestFailed(message, errorCode, delay)
        manager?.onAgentStateChanged(this)
        val listener = contentListener
        val loader = loadListener
        // Banner agents that already have a content listener skip the show-failure branch and
        // report only to the load listener. Other agents with a listener report a show failure and
        // return without notifying the load listener.
        if (this !is MediationBannerAgent || listener == null) {
            if (listener != null) {
                listener.onShowFailed(
                    this,
                    if (errorCode == 2) Error(message)
                    else IllegalStateException(message)
                )
                return
            } else ClassLoaderUtils.verifyAgent(this)
        }
        loader?.onFailedToLoad(this)
    }
}
