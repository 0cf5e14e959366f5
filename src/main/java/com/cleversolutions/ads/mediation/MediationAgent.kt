package com.cleversolutions.ads.mediation

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.DebugLog
import com.cleversolutions.internal.InvalidMediationAdapter
import com.cleversolutions.internal.StatusFormatter
import com.cleversolutions.internal.ServiceContext
import com.cleversolutions.internal.SettingsLoader
import com.cleversolutions.internal.content.AdBaseController
import com.cleversolutions.internal.mediation.AdapterRegistry
import com.cleversolutions.internal.mediation.BidInfoProvider
import com.cleversolutions.internal.mediation.MediationAgentBase
import com.cleversolutions.internal.mediation.MediationCallback
import java.util.concurrent.Callable
import java.util.concurrent.TimeoutException

/**
 * Base implementation of every mediation agent.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused", "WeakerAccess")
abstract class MediationAgent() : MediationAgentBase(), AdStatusHandler,
    MediationInitListener {

    @Deprecated("Not used", ReplaceWith("constructor()"))
    constructor(timeoutMultiplier: Int) : this()

    /**
     * Format of the ad.
     */
    final override var adType: AdType = AdType.None

    /**
     * The Ad is visible on the user screen.
     */
    @Deprecated("Always false")
    val isVisible: Boolean
        get() = false

    /**
     * Price accuracy level of the net Price.
     */
    final override var priceAccuracy = 0

    /**
     * Estimated revenue per single 1000 impressions by net CPM.
     */
    final override var cpm = -1.0
        private set

    @Deprecated("Renamed to cpm", ReplaceWith("this.cpm"))
    val floorEcpm: Double get() = cpm

    private var info: MediationInfo? = null
    internal var index = 0
    internal var message: String? = null
    private var adReady = false

    internal var manager: MediationCallback? = null
    internal var contentListener: AdBaseController? = null

    /**
     * The ad can be shown while the device has no network connection.
     */
    open val isShowWithoutNetwork: Boolean = true
    internal var loadListener: BidInfoProvider? = null

    final override val status: String
        get() = StatusFormatter.format(currStatus)

    final override val error: String
        get() = message ?: ""

    override val network: String
        get() = info?.net ?: ""

    final override val identifier: String
        get() = info?.identifier ?: ""

    override val versionInfo: String
        get() {
            return try {
                // An unknown network or any exception from the adapter gives an empty version
                // rather than failing the caller.
                AdapterRegistry.findAdapter(info?.net ?: return "")?.getVersionAndVerify() ?: ""
            } catch (ignored: Throwable) {
                ""
            }
        }

    val isDemo: Boolean
        get() = AdapterRegistry.testMode == true

    val adSettings: AdsSettings
        get() = CAS.settings

    val contextService: ContextService
        get() = ServiceContext

    /**
     * Prefers the manager's context and falls back to the shared service context when no manager
     * is attached.
     */
    val context: Context
        get() = manager?.context ?: contextService.context

    fun findActivity(): Activity {
        // The manager's context is used only when it is an Activity; otherwise the service
        // activity is returned.
        return (manager?.context as? Activity) ?: contextService.activity
    }

    @WorkerThread
    fun getMetaData(key: String): String? {
        return AdapterRegistry.config?.get(key)
    }

    /**
     * Initialize mediation adapter and notify this agent when end.
     * Result will be sended to [onMediationInitialized] method.
     * Returned adapter may be [InvalidMediationAdapter] that contains error message.
     */
    @WorkerThread
    fun initNetwork(net: String) {
        val adapter = AdapterRegistry.findAdapter(net)
        if (adapter == null) {
            // A missing adapter is reported through the same callback as a finished
            // initialization, carrying the "Not found" message.
            onMediationInitialized(InvalidMediationAdapter(net, 3, "Not found"))
        } else if (adapter.isInitialized) {
            onMediationInitialized(adapter)
        } else {
            log("Wait end of initialization $net")
            // Subscribing before initialize() ensures the callback is registered even if
            // initialization completes synchronously.
            adapter.subscribeOnInit(this)
            adapter.initialize()
        }
    }

    /**
     * Called when the initialization adapter is completed.
     */
    @WorkerThread
    override fun onMediationInitialized(wrapper: MediationAdapter) {
        // Subclasses that call initNetwork must override this, because the base version always
        // throws.
        throw NotImplementedError()
    }

    /**
     * Method calls to check is Ad ready for show.
     * By default method returns cache status
     */
    @WorkerThread
    open fun isAdReady(): Boolean {
        return isAdCached
    }

    override val isAdCached: Boolean
        @AnyThread
        get() = adReady && currStatus == 0

    /**
     * Called when the ad Loaded in background thread.
     */
    open fun onAdLoaded() {
        CASHandler.post(AgentCallback(ACTION_ROOT_LOADED))
    }

    /**
     * Notify about failed load.
     */
    open fun onAdFailedToLoad(error: String?, delay: Float = -1f) {
        CASHandler.post {
            onRequestFailed(error, delay, 3, true)
        }
    }

    /**
     * Called when the ad is shown (Visible to user)
     */
    open fun onAdShown() {
        CASHandler.selft(AgentCallback(ACTION_ROOT_SHOW))
    }

    /**
     * Called when when a click is recorded for an ad.
     */
    fun onAdClicked() {
        CASHandler.selft(AgentCallback(ACTION_ROOT_CLICK))
    }

    /**
     * Called when the ad has completed playing the creative.
     */
    fun onAdCompleted() {
        CASHandler.selft(AgentCallback(ACTION_ROOT_COMPLETE))
    }

    /**
     * Called when the user is about to return
     * to the target after clicking on an ad.
     */
    open fun onAdClosed() {
        // The close is delayed by 200 so the dispose and the onAdClosed notification run after the
        // network has finished its own close handling.
        CASHandler.post(200, AgentCallback(ACTION_ROOT_CLOSE))
    }

    /**
     * Must dispose current ad instance.
     */
    @WorkerThread
    open fun disposeAd() {
        adReady = false
        log("Disposed", true)
    }

    /**
     * Invoking a dispose without exception.
     */
    @WorkerThread
    internal fun safeDisposeAd() {
        try {
            disposeAd()
        } catch (e: Throwable) {
            warning("Dispose error: $e")
        }
    }

    /**
     * Called when enter to worker cycle from [requestAd] method.
     * In this step safe to call any data from main thread now.
     */
    @MainThread
    protected open fun onRequestMainThread() {

    }

    /**
     * Run action in main thread. Use only after creating ad object.
     * Only one call from worker cycle.
     */
    protected fun requestMainThread() {
        CASHandler.main(AgentCallback(ACTION_REQUEST_MAIN))
    }

    /**
     * Called after worker cycle when called dispose ad.
     * In this step safe to call any data from main thread, but ad object will no longer usable.
     */
    @MainThread
    protected open fun onDestroyMainThread(target: Any) {

    }

    @AnyThread
    protected fun destroyMainThread(target: Any?) {
        // A null target means there is no ad object to release, so the main thread is never
        // touched.
        if (target != null) try {
            // Blocks the caller for up to 15 waiting for onDestroyMainThread on the main thread;
            // failures, including timeouts, are only logged so disposal keeps going.
            CASHandler.awaitMain(15L, AgentCallback(ACTION_DESTROY, target))
        } catch (e: Throwable) {
            warning(e.toString())
        }
    }

    @AnyThread
    protected fun checkAdReadyMainThread(): Boolean {
        return try {
            CASHandler.awaitMain(15L, AgentCallback(ACTION_CHECK_STATE))
        } catch (e: TimeoutException) {
            false
        }
    }

    /**
     * Checked current Ad State is in ready state for showing.
     * Calling from mainthread only!
     * Use [checkAdReadyMainThread] for checking ad state from any thread.
     */
    @MainThread
    protected open fun isAdReadyMainThread(): Boolean {
        throw NotImplementedError()
    }

    /**
     * Begin request Ad for the network.
     * Override this method to implement native mediation.
     */
    @WorkerThread
    protected abstract fun requestAd()

    /**
     * Override this method to show already loaded ad.
     */
    @MainThread
    protected abstract fun showAd()

    /**
     * Method called to notify agent that ad failed show.
     */
    open fun showFailed(error: String) {
        CASHandler.post(AgentCallback(ACTION_SHOW_FAILED, error))
    }

    @Deprecated("Delay is deprecated", ReplaceWith("this.showFailed(error)"))
    fun showFailed(error: String, delay: Long) {
        showFailed(error)
    }

    /**
     * Method to restore [cpm] parameter from footer info.
     */
    @WorkerThread
    protected fun setFooterECPM() {
        // -0.1 sits on the boundary that initManager treats as "no price", so a later initManager
        // call with ecpm <= -0.1 leaves this value in place.
        cpm = -0.1
    }

    fun log(message: String) {
        log(message, false)
    }

    fun log(message: String, verbose: Boolean) {
        manager?.logMessage("[${network}_$index] $message", verbose)
    }

    fun warning(message: String) {
        manager?.logWarning("[${network}_$index] $message")
    }

    /**
     * Initialize agent and prepare to load request.
     */
    @WorkerThread
    internal fun initManager(
        type: AdType,
        manager: MediationCallback,
        ecpm: Double,
        netInfo: MediationInfo?
    ) {
        message = ""
        this.manager = manager
        adType = type
        info = netInfo
        // A value of -0.1 or lower keeps the current cpm, so setFooterECPM's -0.1 marker and the
        // default -1.0 are never overwritten by an unknown price.
        if (ecpm > -0.1) {
            cpm = ecpm
        }
    }

    @WorkerThread
    internal fun tryShowAd() {
        try {
            info?.net?.let {
                // The preference key is suffixed with the ad type name, so each format keeps its
                // own last shown network.
                SettingsLoader.getPreferences()?.edit()
                    ?.putString("lastadsinfoshowmediation" + adType.name, it)
                    ?.apply()
            }
        } catch (e: Throwable) {
            DebugLog.e("Save last info shown", e)
        }
        // Waits for showAd to run on the main thread; the network name is saved first so it is
        // stored even if showAd throws.
        CASHandler.awaitMain(0L, AgentCallback(ACTION_SHOW))
    }

    @WorkerThread
    override fun beginRequest() {
        super.beginRequest()
        requestAd()
        // requestAd may fail synchronously and change currStatus; any status other than 0 clears
        // the ready flag so isAdCached cannot stay true from an earlier load.
        if (currStatus != 0) {
            adReady = false
        }
    }

    /**
     * Method called to notify agent that request failed on timeout.
     */
    final override fun onRequestTimeout() {
        super.onRequestTimeout()
        log("Load timeout", true)
        this.manager?.onAgentStatusChanged(this)
        loadListener?.onFailedToLoad(this)
    }

    /**
     * Method called to notify agent that request failed error.
     */
    @WorkerThread
    internal fun setErrorState(message: String, delay: Long) {
        this.message = message
        onRequestFailed(delay, 3)
        safeDisposeAd()
        this.manager?.onAgentStatusChanged(this)
    }

    /**
     * Switches the agent between ignored and idle state.
     */
    @AnyThread
    final override fun toggleIgnoreMode() {
        // Status 8 is the ignored state and 0 is idle; toggling from any other status, such as a
        // failed 3, moves the agent to ignored.
        currStatus = if (currStatus == 8) 0
        else 8
        manager?.onAgentStatusChanged(this)
    }

    /**
     * When request Ad was success
     */
    @WorkerThread
    final override fun onRequestSuccess() {
        val lag = lastResponseTime
        if (lag > 0L) log("Loaded ad in $lag millis")
        else log("Loaded ad after timeout")

        // adReady must be set before super.onRequestSuccess() and the isAdCached check below,
        // otherwise a successful load would always be treated as not cached.
        adReady = true
        message = null
        super.onRequestSuccess()

        // isAdCached also requires currStatus == 0, so a subclass that leaves a non-zero status
        // after super.onRequestSuccess() is reported as a load failure even though adReady was
        // just set to true.
        if (!isAdCached) {
            onRequestFailed("Loaded but not cached", -1f, 3, true)
        } else {
            manager?.onAgentStatusChanged(this)
            loadListener?.onLoaded(this)
        }
    }

    @WorkerThread
    internal fun onRequestFailed(
        message: String?,
        delay: Float,
        newStatus: Int,
        withDispose: Boolean
    ) {
        log("Failed to load: $message", true)
        adReady = false
        this.message = message
        // The delay arrives in seconds and is scaled before truncation, so 2.7f gives 2700 ms; a
        // negative delay such as -1f gives -1000.
        onRequestFailed((delay * 1000L).toLong(), newStatus)

        this.manager?.onAgentStatusChanged(this)

        val listener = contentListener
        // For banner always failed using Load State
        if (this !is MediationBannerAgent || listener == null) {
            if (withDispose) {
                safeDisposeAd()
            }
            if (listener != null) {
                listener.onShowFailed(this, message ?: "Failed load", 0L)
                // Returning here means loadListener is never told about a failure that already
                // reached the content listener.
                return
            }
        }

        loadListener?.onFailedToLoad(this)
    }

    private fun finishClose() {
        safeDisposeAd()
        this.manager?.onAgentStatusChanged(this)
        contentListener?.onClosed(this)
    }

    /**
     * One runnable type carries every action: Runnable for fire-and-forget callbacks, Callable for
     * main-thread calls whose Boolean result is awaited.
     */
    inner class AgentCallback(
        private val action: Int,
        private val target: Any? = null
    ) : Runnable, Callable<Boolean> {

        override fun run() {
            try {
                when (action) {
                    ACTION_REQUEST_MAIN -> try {
                        onRequestMainThread()
                    } catch (e: Throwable) {
                        onAdFailedToLoad(e.toString(), 360f)
                    }
                    ACTION_ROOT_LOADED -> onRequestSuccess()
                    ACTION_ROOT_SHOW -> contentListener?.onAdShown(this@MediationAgent)
                    ACTION_ROOT_CLICK -> contentListener?.onAdClicked(this@MediationAgent)
                    ACTION_ROOT_COMPLETE -> contentListener?.onRewarded(this@MediationAgent)
                    ACTION_ROOT_CLOSE -> finishClose()
                    ACTION_DETACH_VIEW ->
                        (this@MediationAgent as MediationBannerAgent).detachView(target as View)
                    ACTION_WRONG_SIZE -> onRequestFailed(
                        "WrongSize",
                        10f,
                        3,
                        false
                    )
                    ACTION_SHOW_FAILED -> {
                        // The ad is disposed before listeners hear of the failure, so a failed
                        // show can never be shown again from the same instance.
                        disposeAd()
                        val listener = contentListener
                        if (listener != null) listener.onShowFailed(
                            this@MediationAgent,
                            target as String,
                            0L
                        )
                        else warning("Show failed skipped because Content Listener is Null")
                    }
                }
            } catch (e: Throwable) {
                // Every action is wrapped so one failing callback is logged rather than breaking
                // the handler thread that posted it.
                DebugLog.e("${adType.name}\t[$network Action $action exception", e)
            }
        }

        @MainThread
        override fun call(): Boolean {
            return when (action) {
                ACTION_SHOW -> {
                    showAd()
                    true
                }
                ACTION_DESTROY -> if (target != null) {
                    onDestroyMainThread(target)
                    true
                } else false
                // Runs isAdReadyMainThread directly, which throws NotImplementedError unless a
                // subclass overrides it.
                ACTION_CHECK_STATE -> isAdReadyMainThread()
                else -> false
            }
        }
    }

    companion object {
        private const val ACTION_ROOT_LOADED = 0
        private const val ACTION_ROOT_SHOW = 1
        private const val ACTION_ROOT_CLICK = 2
        private const val ACTION_ROOT_COMPLETE = 3
        private const val ACTION_ROOT_CLOSE = 4
        internal const val ACTION_DETACH_VIEW = 6
        /**
         * ACTION_WRONG_SIZE is 10 while ACTION_REQUEST_MAIN is 11, so the values are not in
         * declaration order; each must stay unique.
         */
        private const val ACTION_REQUEST_MAIN = 11
        internal const val ACTION_WRONG_SIZE = 10
        private const val ACTION_SHOW_FAILED = 12
        private const val ACTION_SHOW = 20
        private const val ACTION_CHECK_STATE = 21
        private const val ACTION_DESTROY = 22
    }
}
