package com.cleversolutions.ads.mediation

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.SdkHolder
import com.cleversolutions.internal.mediation.AdapterRegistry
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * Base class for a network adapter; net is the network name used in logs and in the init lock set.
 */
abstract class MediationAdapter(
   val net: String
) {
    /** Returns current used AdsSettings. */
    val settings: AdsSettings
        get() = CAS.settings

    /** Returns current used ContextService. */
    val contextService: ContextService
        get() = SdkHolder

    /**
     * User ID of the mediation.
     */
    val userID: String
        get() = AdapterRegistry.getDebugInfo()

    /**
     * Contains an error message if the network failed to initialize,
     * or null if successfully initialized.
     */
    internal var errorMessage: String? = null

    /**
     * Current action to initialize the network:
     * 0 initialized, 1 in progress, 2 timed out, 4 not started, 5 failed.
     */
    internal var state = 4

    /**
     * Listeners are held through weak references so subscribers that are gone can still be
     * collected; the set is created on first subscribe.
     */
    private var initListeners: MutableSet<WeakReference<MediationInitListener>>? = null

    /**
     * Empty until an adapter assigns it.
     */
    var appID: String = ""

    // region Implementation

    open val isActive: Boolean
        get() = true

    /**
     * Subclasses may override this, and initialize() then treats a true value as already done.
     */
    open val isInitialized: Boolean
        get() = state == 0

    val isDemoAdMode: Boolean
        get() = AdapterRegistry.getTestMode() == true

    @WorkerThread
    abstract fun getRequiredVersion(): String

    @WorkerThread
    abstract fun getVersionAndVerify(): String

    @WorkerThread
    open fun getAdapterVersion(): String = "2.5.1"

    @WorkerThread
    open fun prepareSettings(info: MediationInfo) { }

    @WorkerThread
    open fun buildBiddingRequest(settings: JSONObject, type: AdType, result: JSONObject) { }

    /**
     * Marks the network as initialized if its initialization has not started yet.
     */
    protected fun skipInitialize() {
        // Only the not started state (4) changes; an adapter that is in progress or has failed
        // keeps its state.
        if (state == 4) {
            state = 0
        }
    }

    @WorkerThread
    open fun isEarlyInit() = false

    open fun onInitSecondProcess(context: Context) { }

    /**
     * Initialize the network SDK.
     * After asynchronous initialization of the SDK,
     * you must call onInitialized(Boolean, String) method
     * or onInitializeDelayed().
     * If the network is still in progress after this call,
     * initialization is canceled by time out after 15 seconds.
     */
    @WorkerThread
    abstract fun initMain()

    @WorkerThread
    open fun initBanner(info: MediationInfo): MediationBannerAgent
            = throw NotImplementedError()

    @WorkerThread
    open fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent
            = throw NotImplementedError()

    @WorkerThread
    open fun initInterstitial(info: MediationInfo): MediationAgent
            = throw NotImplementedError()

    @WorkerThread
    open fun initRewarded(info: MediationInfo): MediationAgent
            = throw NotImplementedError()

    @WorkerThread
    open fun initBidding(adType: Int, info: MediationInfo, adSize: AdSize?): BiddingUnit? = null

    @WorkerThread
    @Deprecated("")
    open fun initBannerBidding(agent: MediationAgent, settings: JSONObject?): MediationBridge? = null

    @WorkerThread
    @Deprecated("")
    open fun initInterstitialBidding(agent: MediationAgent, settings: JSONObject?): MediationBridge? = null

    @WorkerThread
    @Deprecated("")
    open fun initRewardedBidding(agent: MediationAgent, settings: JSONObject?): MediationBridge? = null

    open fun initAppOpenAd(settings: String, manager: CASAppOpen): AppOpenAdAdapter? = null

    open fun onDebugModeChanged(debug: Boolean) { }

    open fun onMuteAdSoundsChanged(muted: Boolean) { }

    open fun onInitializeTimeout() {
        // Only an init still in progress (1) times out, so a late success or failure is not
        // overwritten.
        if (state == 1) {
            state = 2
            errorMessage = "canceled by time out"
            Log.e("CAS", "Initialization\t[$net] canceled by time out")
            notifyInitListeners()
        }
    }

    /**
     * Use this method when your adapter use delayed initialization
     * without a separate request from the SDK. Successful initialization
     * is reported after 500 ms.
     */
    fun onInitializeDelayed() {
        // The result is posted, not run at once, so it arrives on the handler after the delay.
        CASHandler.post(500L, createInitResultRunnable(true, ""))
    }

    /**
     * Use this method when your adapter use delayed initialization
     * without a separate request from the SDK.
     * @param delay Time in milliseconds after which successful initialization is reported.
     */
    fun onInitializeDelayed(delay: Long) {
        CASHandler.post(delay, createInitResultRunnable(true, ""))
    }

    /**
     * This is the final method of the initialization process.
     * The result of the outcome must be passed to the method.
     * @param success State initialization, true for success.
     * @param message The message will be displayed with an error,
     * or like additional information about successful initialization.
     */
    fun onInitialized(success: Boolean, message: String) {
        // Sends the result through the handler rather than handling it on the caller's thread.
        CASHandler.selft(createInitResultRunnable(success, message))
    }

    private fun createInitResultRunnable(success: Boolean, message: String) = Runnable {
        onInitResult(success, message)
    }

    @WorkerThread
    private fun onInitResult(success: Boolean, message: String) {
        if (success) {
            val logMessage = "Initialization\t[$net] successes $message"
            if (AdapterRegistry.isDebugMode()) Log.d("CAS", logMessage)
            AdapterRegistry.getLogListener()?.onLog(logMessage)
            state = 0
            errorMessage = null
        } else {
            Log.e("CAS", "Initialization\t[$net] failed: $message")
            state = 5
            errorMessage = message
            // An empty App Id cannot recover, so it stays failed; other failures return to not
            // started (4) after 30 seconds, so a later initialize() can retry.
            if (message != "App Id is empty") {
                CASHandler.post(30000L) {
                    // Skipped if another init attempt already changed the state during the 30
                    // seconds.
                    if (state == 5) { // Restore possible
                        state = 4
                        errorMessage = null
                        if (AdapterRegistry.isDebugMode()) {
                            Log.d("CAS", "Initialization\t[$net] restored")
                        }
                    }
                }
            }
        }

        notifyInitListeners()
        // Failed attempts keep their listeners so that a retry can still notify them.
        if (success) initListeners = null // notify OK -> no more needs
    }

    @WorkerThread
    fun lockInitializeNetwork(network: String) {
        // While a network name is in this set, adapters with that net name delay runInit by one
        // second at a time.
        AdapterRegistry.getNetNames().add(network)
    }

    @WorkerThread
    fun unlockInitializeNetwork(network: String) {
        AdapterRegistry.getNetNames().remove(network)
    }

    fun getMetaData(key: String) = AdapterRegistry.getConfig()?.get(key) as String?

    @WorkerThread
    fun getBiddingRequest(settings: JSONObject, type: AdType): JSONObject =
        AdapterRegistry.buildBiddingRequests(settings, type)

    fun log(message: String) {
        val logMessage = "Internal\t[$net] $message"
        if (AdapterRegistry.isDebugMode()) Log.d("CAS", logMessage)
        AdapterRegistry.getLogListener()?.onLog(logMessage)
    }

    fun warning(message: String) {
        val logMessage = "Internal\t[$net] $message"
        Log.w("CAS", logMessage)
        AdapterRegistry.getLogListener()?.onLog(logMessage)
    }

    fun getConstValue(className: String, constName: String): String {
        val clazz = Class.forName(className)
        val field = clazz.getDeclaredField(constName)
        // A null static value becomes an empty string; a missing class or field throws.
        return field.get(null)?.toString() ?: ""
    }

    @WorkerThread
    internal fun initialize() {
        if (state == 4) {
            // Calls the isInitialized override that some adapters provide; the base version is
            // false here because the state is 4.
            if (isInitialized) {
                state = 0
                notifyInitListeners()
                initListeners = null
            } else {
                state = 1
                val logMessage = "Begin init\t[$net]"
                if (AdapterRegistry.isDebugMode()) Log.d("CAS", logMessage)
                AdapterRegistry.getLogListener()?.onLog(logMessage)
                runInit()
            }
        }
    }

    @WorkerThread
    internal fun subscribeOnInit(manager: MediationInitListener) {
        // Late subscribers get called back at once instead of waiting for a notice that has
        // already been sent.
        if (isInitialized) {
            manager.onMediationInitialized(this)
        } else {
            val ref = WeakReference(manager)
            // A null result means no set exists yet, so a new one is created with this reference.
            if (initListeners?.add(ref) == null)
                initListeners = mutableSetOf(ref)
        }
    }

    @WorkerThread
    private fun notifyInitListeners() {
        if (initListeners != null) {
            for (subscriber in initListeners!!) {
                val listener = subscriber.get()
                listener?.onMediationInitialized(this)
            }
        }
    }

    @WorkerThread
    private fun runInit() {
        // Waits while another adapter holds the lock for this net, checking again every second
        // with no limit.
        if (AdapterRegistry.getNetNames().contains(net)) {
            if (AdapterRegistry.isDebugMode()) {
                Log.d("CAS", "Delayed init\t[$net] cause Locked by another network")
            }
            CASHandler.post(1000L, this::runInit)
            return
        }
        try {
            initMain()
            // When initMain reports its result synchronously, the state is no longer 1 and no
            // timeout is set.
            if (state == 1) {
                CASHandler.post(1000 * 15L, this::onInitializeTimeout)
            }
        }
        catch (e: ActivityNotFoundException) {
            // State stays 1 and the attempt is retried every second until an Activity is
            // available.
            Log.w("CAS", "Delayed init\t[$net] cause Activity is Empty")
            CASHandler.post(1000L, this::runInit)
            return
        }
        catch (e: Throwable) {
            state = 5
            // A missing class means the network SDK is not in the app, so the message is fixed and
            // no stack trace is logged.
            errorMessage = if (e is NoClassDefFoundError
                || e is ClassNotFoundException) {
                "SDK Not Found"
            } else {
                Log.e("CAS", "Catch :${e.javaClass.name}", e)
                e.message
            }
            notifyInitListeners()
        }
    }

    // endregion
}
