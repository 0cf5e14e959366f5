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
import com.cleversolutions.internal.ServiceContext
import com.cleversolutions.internal.mediation.AdapterRegistry
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Base class for establish connection the Mediation ad network.
 */
abstract class MediationAdapter(val net: String) {

    /**
     * Provide unique AppId from your mediation network.
     */
    var appID: String = ""

    // 0 initialized, 1 initializing, 2 timed out, 4 not started, 5 failed
    internal var state = 4

    /**
     * Holds the reason for states 2 and 5. It is cleared on success and when a failed state is
     * restored to 4.
     */
    internal var errorMessage: String? = null

    /**
     * Weak references let a listener be collected without unsubscribing. The set is created lazily
     * on first subscription and dropped after a final outcome.
     */
    private var initListeners: MutableSet<WeakReference<MediationInitListener>>? = null

    /**
     * eCPM values for Banner, Interstitial and Rewarded ad types.
     */
    internal val adTypeECPM = FloatArray(3)

    /**
     * Return common Ads settings from CAS.
     */
    val settings: AdsSettings get() = CAS.settings

    /**
     * Check is initialized SDK.
     * This method need ovveride if you use not asynchronyus initialize.
     */
    open val isInitialized get() = state == 0

    /**
     * Check is SDK in DEMO Ad mode.
     */
    val isDemoAdMode get() = AdapterRegistry.testMode == true

    /**
     * Get service for resolve Context as ApplicationContext or Activity.
     */
    val contextService: ContextService get() = ServiceContext

    /**
     * Value of the User Identifier.
     */
    val userID get() = AdapterRegistry.userId

    /**
     * Method used by Adapter to manually start SDK networks that do not require initialization.
     */
    protected fun skipInitialize() {
        // Only a not-started adapter is marked initialized, so an init already running, failed or
        // timed out is left untouched.
        if (state == 4) {
            state = 0
        }
    }

    /**
     * Callback for notify when finished Initialize Mediation SDK
     */
    fun onInitialized(success: Boolean, message: String) {
        // Completion is routed through CASHandler instead of running inline on the caller's
        // thread.
        CASHandler.selft(createInitCallback(success, message))
    }

    /**
     * Notify finish initialize has successes after a delay 500 milliseconds for full load SDK.
     * Not has error value.
     */
    fun onInitializeDelayed() {
        // Success is reported only after the 500 ms delay, so listeners are notified no earlier
        // than that.
        CASHandler.post(500, createInitCallback(true, ""))
    }

    /**
     * Notify finish initialize has successes after user delay for full load SDK.
     * Not has error value.
     */
    fun onInitializeDelayed(delay: Long) {
        CASHandler.post(delay, createInitCallback(true, ""))
    }

    /**
     * Use for locking initialization another Network,
     * this uses to prevent simultaneous initialization.
     * You must unlock initialization by call [unlockInitializeNetwork].
     */
    @WorkerThread
    fun lockInitializeNetwork(network: String) {
        // While the name is in this set, runInit for that network returns without initializing.
        AdapterRegistry.lockedNetworks.add(network)
    }

    /**
     * Use for unlocking [network] after
     * locked via [lockInitializeNetwork] to continue initialization.
     */
    @WorkerThread
    fun unlockInitializeNetwork(network: String) {
        AdapterRegistry.lockedNetworks.remove(network)
    }

    /**
     * Method for getting static MetaData.
     */
    fun getMetaData(key: String): String? {
        return AdapterRegistry.config?.get(key)
    }

    /**
     * Get bidding request for the [settings] and ad [type].
     */
    @WorkerThread
    fun getBiddingRequest(settings: JSONObject, type: AdType): JSONObject {
        return AdapterRegistry.buildBiddingRequests(settings, type)
    }

    /**
     * Print log message for debug
     */
    fun log(message: String) {
        // The same tagged text goes to logcat and to the log sink. Logcat output is gated by the
        // debug flag, while the sink always receives it when set.
        val fullMessage = "Internal\t[$net] $message"
        if (AdapterRegistry.isNativeDebugMode) {
            Log.d("CAS", fullMessage)
        }
        AdapterRegistry.logListener?.addLog(fullMessage)
    }

    /**
     * Print warning message for debug
     */
    fun warning(message: String) {
        val fullMessage = "Internal\t[$net] $message"
        // Warnings reach logcat even when debug logging is disabled.
        Log.w("CAS", fullMessage)
        AdapterRegistry.logListener?.addLog(fullMessage)
    }

    /**
     * Always returns true.
     */
    @Deprecated("Use getVerifyError() instead")
    open fun isActive() = true

    /**
     * Returns the obtained version of Mediation SDK.
     * Used for compatibility check.
     */
    @WorkerThread
    abstract fun getVersionAndVerify(): String

    /**
     * Required version of the Mediation SDK.
     * Used for compatibility check.
     */
    @WorkerThread
    abstract fun getRequiredVersion(): String

    /**
     * Version of Current Mediation Class Library.
     * Used for compatibility check.
     */
    @WorkerThread
    open fun getAdapterVersion(): String = "2.5.2-dev"

    /**
     * Prepere mediation to init SDK
     * for check or apply some [info] in settings SDK.
     */
    @WorkerThread
    open fun prepareSettings(info: MediationInfo) {}

    /**
     * Build bidding request [result] for the [settings] and ad [type].
     */
    @WorkerThread
    open fun buildBiddingRequest(settings: JSONObject, type: AdType, result: JSONObject) {}

    /**
     * Return true if the network should be initialized early.
     */
    @WorkerThread
    open fun isEarlyInit(): Boolean = false

    /**
     * Intended for initializing the SDK when the application is started in another process.
     */
    open fun onInitSecondProcess(context: Context) {}

    /**
     * Verify SDK integration.
     * Return empty string if is valid integration SDK or error message.
     */
    open fun getVerifyError(): String = ""

    /**
     * Init SDK Mediation.
     * This method call on background thread.
     * After init is completed, call [onInitialized]
     */
    @WorkerThread
    abstract fun initMain()

    /**
     * Initializing network for show banner Ad
     * and return new instance for manage it full Agent.
     * Don't need call super
     */
    @WorkerThread
    open fun initBanner(info: MediationInfo): MediationBannerAgent {
        throw NotImplementedError()
    }

    /**
     * Initializing network for show Adaptive size banner Ad
     * and return new instance for manage it full Agent.
     * Don't need call super
     */
    @WorkerThread
    open fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        throw NotImplementedError()
    }

    /**
     * Initializing network for show Interstitial Ad
     * and return new instance for manage it full Agent.
     * Don't need call super
     */
    @WorkerThread
    open fun initInterstitial(info: MediationInfo): MediationAgent {
        throw NotImplementedError()
    }

    /**
     * Initializing network for show Rewarded Ad
     * and return new instance for manage it full Agent.
     * Don't need call super
     */
    @WorkerThread
    open fun initRewarded(info: MediationInfo): MediationAgent {
        throw NotImplementedError()
    }

    /**
     * Use this method to initialize a bidding network [adType] and specify the [info] for it.
     * This method is optional to implement.
     *
     * Will Return Bidding unit or null if appropriate agent is missing.
     */
    @WorkerThread
    open fun initBidding(adType: Int, info: MediationInfo, adSize: AdSize?): BiddingUnit? = null

    /**
     * Use this method to initialize a bidding network for a banner ad.
     *
     * This method is optional to implement and may return null if the appropriate bidding agent is missing.
     */
    @Deprecated("")
    @WorkerThread
    open fun initBannerBidding(agent: MediationAgent, settings: JSONObject?): MediationBridge? = null

    /**
     * Use this method to initialize a bidding network for an interstitial ad.
     *
     * This method is optional to implement and may return null if the appropriate bidding agent is missing.
     */
    @Deprecated("")
    @WorkerThread
    open fun initInterstitialBidding(agent: MediationAgent, settings: JSONObject?): MediationBridge? = null

    /**
     * Use this method to initialize a bidding network for a rewarded ad.
     *
     * This method is optional to implement and may return null if the appropriate bidding agent is missing.
     */
    @Deprecated("")
    @WorkerThread
    open fun initRewardedBidding(agent: MediationAgent, settings: JSONObject?): MediationBridge? = null

    /**
     * Initializing network for AppOpen only as Interface.
     * Don't need call super and use only for unit AppOpen.
     */
    open fun initAppOpenAd(settings: String, manager: CASAppOpen): AppOpenAdAdapter? = null

    /**
     * Ovveride this method for know when user try Change Debug Mode and update networks settings.
     * Method can call not on main thread.
     */
    open fun onDebugModeChanged(debug: Boolean) {}

    /**
     * Ovveride for know when need mute audio in some networks.
     * Method can call not on main thread.
     */
    open fun onMuteAdSoundsChanged(muted: Boolean) {}

    /**
     * Method runs after 15 sec. if you don't call [onInitialized]
     * this method cals not on main thread.
     */
    open fun onInitializeTimeout() {
        // Only an init still in progress times out, so a late timeout after success or failure
        // changes nothing.
        if (state == 1) {
            state = 2
            errorMessage = "canceled by time out"
            Log.e("CAS", "Initialization\t[$net] canceled by time out")
            notifyInitListeners()
        }
    }

    /**
     * Used to get a constant,
     * of class [className] with name [constName]
     */
    fun getConstValue(className: String, constName: String): String {
        // The field is read as static, through get(null). A null value yields an empty string.
        return Class.forName(className).getDeclaredField(constName).get(null)?.toString() ?: ""
    }

    @WorkerThread
    internal fun initialize() {
        // Initialization starts only from the not-started state, so repeated calls are ignored.
        if (state == 4) {
            // An adapter whose isInitialized is already true skips runInit and is reported ready
            // at once.
            if (isInitialized) {
                state = 0
                notifyInitListeners()
                initListeners = null
            } else runInit()
        }
    }

    @WorkerThread
    private fun notifyInitListeners() {
        initListeners?.forEach { initializeListener ->
            initializeListener.get()?.onMediationInitialized(this)
        }
    }

    @WorkerThread
    internal fun subscribeOnInit(manager: MediationInitListener) {
        // A listener arriving after initialization is notified immediately and never stored.
        if (isInitialized) {
            manager.onMediationInitialized(this)
        } else {
            val ref = WeakReference(manager)
            // add returns null only while the set is absent, and in that case a new set is created
            // holding this reference.
            if (initListeners?.add(ref) == null) {
                initListeners = mutableSetOf(ref)
            }
        }
    }

    private fun scheduleDelayedInit() {
        CASHandler.post(1000L) { runInit() }
    }

    @WorkerThread
    private fun runInit() {
        // Check is locked this network
        if (AdapterRegistry.lockedNetworks.contains(net)) {
            if (AdapterRegistry.isNativeDebugMode) {
                Log.d("CAS", "Delayed init\t[$net] cause Locked by another network")
            }
            // Initializing while waiting, so a second initialize() does not start a second retry.
            state = 1
            scheduleDelayedInit()
            return
        }

        // A verification check that throws counts as no error, so initialization still proceeds.
        val initError = try {
            getVerifyError()
        } catch (e: Throwable) {
            Log.e("CAS", "Catch Verification\t[$net] failed:" + e.javaClass.name, e)
            ""
        }

        // A non-empty verification message is final. State becomes 5 and listeners are released
        // without any restore timer.
        if (initError.isNotEmpty()) {
            Log.e("CAS", "Initialization\t[$net] failed: $initError")
            state = 5
            errorMessage = initError
            notifyInitListeners()
            initListeners = null
            return
        }
        // State is set to initializing before initMain, so an onInitialized that completes
        // synchronously can overwrite it before the timeout check.
        state = 1
        val message = "Begin init\t[$net] B[${adTypeECPM[0]}] I[${adTypeECPM[1]}] R[${adTypeECPM[2]}]"
        if (AdapterRegistry.isNativeDebugMode) {
            Log.d("CAS", message)
        }
        AdapterRegistry.logListener?.addLog(message)
        try {
            initMain()
            // Schedule timeout if still initializing.
            if (state == 1) {
                CASHandler.post(15000L) { onInitializeTimeout() }
            }
        } catch (e: ActivityNotFoundException) {
            // Delay if Activity not ready.
            Log.w("CAS", "Delayed init\t[$net] cause Activity is Empty")
            // A missing Activity leaves state at 1 and retries after one second. No timeout is
            // armed on this path.
            scheduleDelayedInit()
        } catch (e: Throwable) {
            state = 5
            // Missing SDK classes produce a fixed message without a stack trace. Other errors log
            // the trace and keep the exception message, which may be null.
            errorMessage = when (e) {
                is NoClassDefFoundError, is ClassNotFoundException -> "SDK Not Found"
                else -> {
                    Log.e("CAS", "Catch Initialization\t[$net] failed::" + e.javaClass.name, e)
                    e.message
                }
            }
            notifyInitListeners()
            initListeners = null
        }
    }

    private fun createInitCallback(success: Boolean, error: String): Runnable {
        return Runnable {
            onInitFinished(success, error)
        }
    }

    @WorkerThread
    private fun onInitFinished(success: Boolean, error: String) {
        if (success) {
            val message = "Initialization\t[$net] successes $error"
            if (AdapterRegistry.isNativeDebugMode) {
                Log.d("CAS", message)
            }
            AdapterRegistry.logListener?.addLog(message)
            state = 0
            errorMessage = null
        } else {
            Log.e("CAS", "Initialization\t[$net] failed: $error")
            state = 5
            errorMessage = error
            // A failure is reverted to not-started after 30 seconds so initialize can retry,
            // unless the state changed in the meantime.
            CASHandler.post(30000) {
                if (state == 5) {
                    state = 4
                    errorMessage = null
                    if (AdapterRegistry.isNativeDebugMode) {
                        Log.d("CAS", "Initialization\t[$net] restored")
                    }
                }
            }
        }
        notifyInitListeners()
        // Listeners are kept after a failure so they are notified again by a later retry; a
        // success releases them.
        if (success) {
            initListeners = null
        }
    }
}
