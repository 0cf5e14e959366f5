/*
 * Drives one mediated network's initialization through a numeric state machine and gives
 * subclasses shared session settings. initialize checks the state, registers the caller as a
 * listener and moves to starting before runInitialization calls initMain. The subclass reports
 * back through onInitialized, which posts onInitResult to the handler. Listeners are notified on
 * success, failure, timeout or lock delay. The listener list is dropped only on success or on a
 * thrown failure, so waiting callers can be told again after a retry. Locks kept in the session
 * registry hold a network at state 71 until unlockInitializeNetwork runs its initialization again.
 */
package com.velvovik.mediation

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import androidx.annotation.CallSuper
import androidx.annotation.EmptySuper
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.velvovik.internal.ClassLoaderUtils
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.mediation.RemoteKeyBuilder
import com.velvovik.internal.services.Session
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.android.CAS
import kotlin.reflect.KClass

@Suppress("DEPRECATION_ERROR", "Compile")
abstract class MediationAdapter(val net: String) {

    var appID = ""

    // State codes: 0 initialized, 1 needs initialization, 2 starting,
    // 40 canceled by timeout, 52 failed, 71 delayed by a locked network.
    internal var state = 1
    /**
     * Holds the last failure reason; it is cleared on success, when a failed adapter is restored
     * and when a run begins.
     */
    internal var errorMessage: String? = null
    /**
     * Callers waiting on the current run, created lazily by initialize and set to null once a run
     * succeeds or throws, so a later retry starts with a fresh list.
     */
    private var initListeners: MutableList<MediationInitListener>? = null
    /**
     * Sized for three entries; nothing in this class touches them after allocation.
     */
    internal val adTypeECPM = FloatArray(3)

    @get:WorkerThread
    @get:EmptySuper
    open val networkClass: KClass<out Any> get() = MediationAdapter::class

    /**
     * Called when mediated SDK has finished initialization.
     *
     * @param error Text of error or null if success.
     */
    fun onInitialized(error: String? = null, delay: Int = 10) {
        // Result handling is posted to the handler after delay milliseconds (10 by default) rather
        // than run on the caller's thread, so state changes happen where the handler runs.
        CASHandler.post(delay) { onInitResult(error) }
    }

    private fun onInitResult(errorMessage: String?) {
        if (errorMessage == null) {
            if (Session.loggingEnabled) {
                Log.println(Log.DEBUG, "CAS.AI", "Initialization [$net] Successes")
            }
            state = 0
            this.errorMessage = null
        }
        // Checked after the success branch, so a subclass whose isInitialized override still
        // reports false is treated as failed even when no error text was given.
        if (!isInitialized) {
            val reason = errorMessage
                ?: "Adapter logic error. Override isInitialized is wrong!"
            Log.println(Log.ERROR, "CAS.AI", "Initialization [$net] $reason")
            state = 52
            this.errorMessage = reason

            // If error has occurred, we should restore initialization
            // to prevent permanently lock of the mediation adapter
            // After 30 seconds a failed adapter goes back to state 1, so a later initialize call
            // can retry; this is skipped if the state changed in the meantime.
            CASHandler.post(30000) {
                if (state == 52) {
                    state = 1
                    this.errorMessage = null
                    if (Session.loggingEnabled) {
                        Log.println(Log.DEBUG, "CAS.AI", "Initialization [$net] Restored")
                    }
                }
            }
        }
        // Every listener is notified whether the run succeeded or failed; on failure the list is
        // kept, so those callers stay registered for a later attempt.
        notifyInitListeners()
        if (errorMessage == null) {
            initListeners = null
        }

    }

    private fun notifyInitListeners() {
        initListeners?.forEach {
            it.onMediationInitialized(this)
        }
    }

    val settings: AdsSettings
        get() = CAS.settings

    val privacySettings: MediationPrivacy
        get() = Session.privacySettings

    /**
     * Open so subclasses can report readiness their own way; onInitResult and initialize both rely
     * on it rather than on state alone.
     */
    open val isInitialized get() = state == 0

    val isDemoAdMode: Boolean get() = Session.isDemoAdModeEnabled()

    val contextService get() = Session.contextService

    val userID get() = Session.userID

    /**
     * Marks the adapter ready without a network run, but only from state 1, so a starting, failed
     * or timed-out adapter keeps its state.
     */
    protected fun skipInitialize() {
        if (state == 1) {
            state = 0
        }
    }

    @get:WorkerThread
    abstract val versionAndVerify: String

    @WorkerThread
    abstract fun getRequiredVersion(): String

    @WorkerThread
    @EmptySuper
    open fun getAdapterVersion(): String {
        return ""
    }

    open fun supportBidding(): Int {
        return 1031
    }

    open fun isWaterfallAllowedWithBidding(): Boolean = false

    @WorkerThread
    open fun isEarlyInit(): Boolean = false

    @WorkerThread
    @EmptySuper
    open fun prepareSettings(info: MediationInfo) {
    }

    /**
     * Checks the integration of the network SDK before initialization.
     *
     * @return Verification error text or null for success.
     */
    @get:WorkerThread
    @get:EmptySuper
    open val verifyError: String? get() = null

    @WorkerThread
    @EmptySuper
    open fun getIntegrationError(context: Context): String? {
        return null
    }

    /**
     * Called to start the network SDK initialization.
     *
     * If the adapter is still not initialized after 15 seconds,
     * [onInitializeTimeout] is called.
     */
    @WorkerThread
    abstract fun initMain()

    @MainThread
    @EmptySuper
    open fun initMainFromSecondProcess(context: Context) {
    }

    @WorkerThread
    open fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        throw NotImplementedError()
    }

    @WorkerThread
    open fun initInterstitial(info: MediationInfo): MediationAgent {
        throw NotImplementedError()
    }

    @WorkerThread
    open fun initRewarded(info: MediationInfo): MediationAgent {
        throw NotImplementedError()
    }

    open fun initAppOpenAd(settings: String, manager: CASAppOpen): AppOpenAdAdapter? {
        return null
    }

    @WorkerThread
    @EmptySuper
    open fun initBidding(adType: Int, info: MediationInfo, adSize: AdSize?): BiddingUnit? {
        return null
    }

    @WorkerThread
    open fun connectToOwnMediation(unit: BiddingUnit){}

    @WorkerThread
    open fun migrateToMediation(network: String, adType: Int, info: MediationInfo) {
        // By default this only reapplies the current privacy settings through
        // onUserPrivacyChanged; the network, ad type and info arguments are ignored.
        onUserPrivacyChanged(privacySettings)
    }

    @EmptySuper
    open fun onUserPrivacyChanged(privacy: MediationPrivacy) {
        // do nothing by default
    }

    @EmptySuper
    open fun onDebugModeChanged(debug: Boolean) {
        // do nothing by default
    }

    @EmptySuper
    open fun onMuteAdSoundsChanged(muted: Boolean) {
        // do nothing by default
    }

    @CallSuper
    open fun onInitializeTimeout() {
        // State 40 is never restarted by initialize, since only states 1 and 2 lead to a run, so a
        // timed-out adapter answers callers at once unless the network later reports success
        // through onInitialized.
        state = 40
        errorMessage = "canceled by time out"
        Log.println(Log.ERROR, "CAS.AI", "Initialization [$net] canceled by time out")
        notifyInitListeners()
    }

    fun getMetaData(key: String): String? {
        return try {
            // A missing key gives null; a value that is not a String throws ClassCastException,
            // which is logged and turned into null.
            Session.metaData[key] as String?
        } catch (e: Throwable) {
            ErrorLogger.log(e, "Get CAS Metadata: ", "CAS.AI", e)
            null
        }
    }

    fun isAvoidAndroid8ANRAllowed(): Boolean {
        // True when bit 0 of the session ANR flags is clear, for example flags 3 give false and
        // flags 2 give true.
        return (Session.anrFlags and 0x01) != 0x01
    }

    fun log(message: String) {
        if (Session.loggingEnabled) {
            Log.println(Log.DEBUG, "CAS.AI", "In [$net] $message")
        }
    }

    fun warning(message: String) {
        Log.println(Log.WARN, "CAS.AI", "In [$net] $message")
    }

    fun getConstValue(className: String, constName: String): String {
        val clazz = ClassLoaderUtils.findClass(className)
        // Reads a static field by reflection: a missing class or a null value yields an empty
        // string, while a missing field throws NoSuchFieldException to the caller.
        return clazz?.getDeclaredField(constName)?.get(null)
            ?.toString() ?: ""
    }

    @Deprecated("Use MediationInfo.key() instead")
    @Suppress("SameParameterValue")
    fun getRemoteField(type: Int, adSize: AdSize?, mrec: Boolean, lead: Boolean): String? {
        return RemoteKeyBuilder().key("rtb", type, adSize, mrec, lead)
    }

    private fun runInitialization() {
        // Runs only from starting (set by initialize) or lock-delayed states, so calls from unlock
        // or from the activity retry are ignored once the adapter has moved on.
        if (state != 2 && state != 71) {
            return
        }
        // While this network name is locked, state 71 parks the run and listeners are told;
        // unlockInitializeNetwork resumes it.
        if (Session.registry.lockedNetworks?.contains(net) == true) {
            state = 71
            val errorMessage = "Delayed init cause by locked another network"
            this.errorMessage = errorMessage
            if (Session.loggingEnabled) {
                Log.println(Log.DEBUG, "CAS.AI", "Initialization [$net] $errorMessage")
            }
            notifyInitListeners()
            return
        }
        state = 2
        errorMessage = null
        if (Session.loggingEnabled) {
            Log.println(Log.DEBUG, "CAS.AI", "Initialization [$net] Begin")
        }

        try {
            initMain()
            // initMain may finish at once through skipInitialize or change state itself, so the
            // 15-second timeout is armed only if the adapter is still starting.
            if (!isInitialized && state == 2) {
                CASHandler.post(15000) {
                    try {
                        // Checked again when the timer fires because onInitialized may have
                        // arrived in the meantime.
                        if (!isInitialized && state == 2) {
                            onInitializeTimeout()
                        }
                    } catch (t: Throwable) {
                        Log.e("CAS.AI", "Initialization [$net] timeout error: ${t.javaClass.name}", t)
                    }
                }
            }
        } catch (activityError: ActivityNotFoundException) {
            if (Session.loggingEnabled) {
                Log.println(Log.DEBUG, "CAS.AI", "Initialization [$net] Delayed to wait Activity")
            }
            // State stays 2 while waiting, so callers arriving meanwhile are queued instead of
            // starting a second run.
            val retryAfterResume = Runnable { runInitialization() }
            val added = Session.deferUntilActivity(retryAfterResume)
            // If the session cannot queue the retry, it polls again every 2 seconds until an
            // activity is found or another outcome occurs.
            if (!added) {
                CASHandler.post(2000, retryAfterResume)
            }
        } catch (e: Throwable) {
            state = 52
            // A missing SDK class is reported with a fixed short text and no stack trace; any
            // other throwable is logged and its message kept, which may be null.
            val errorMessage = if (e is NoClassDefFoundError || e is java.lang.ClassNotFoundException) {
                "SDK Not Found"
            } else {
                Log.e("CAS.AI", "Initialization [$net] failed: ${e.javaClass.name}", e)
                e.message
            }
            this.errorMessage = errorMessage
            notifyInitListeners()
            initListeners = null
        }
    }

    internal fun validateBeforeInit(): Boolean {
        val error: String? = try {
            // A verifyError getter that throws counts as a failure, with the throwable's text as
            // the error.
            verifyError
        } catch (t: Throwable) {
            t.toString()
        }
        if (!error.isNullOrEmpty()) {
            val message = "Verification failed: $error"
            Log.println(Log.ERROR, "CAS.AI", "Initialization [$net] $message")
            state = 52
            errorMessage = error
            return false
        }
        return true
    }

    @WorkerThread
    internal fun initialize(caller: MediationInitListener? = null) {
        // Syncs state to 0 when an override already reports ready, so such an adapter goes
        // straight to notifying the caller below.
        if (isInitialized) {
            state = 0
            errorMessage = null
        }
        // A run is already in progress, so the caller is only queued, without duplicates, and is
        // notified when that run ends.
        if (state == 2) {
            if (caller != null) {
                initListeners?.let {
                    if (!it.contains(caller)) {
                        it.add(caller)
                    }
                } ?: run {
                    initListeners = mutableListOf(caller)
                }
            }
        } else if (state != 1 || !validateBeforeInit()) {
            // Any other state that is not 1 (ready, failed, timed out or lock-delayed), or a
            // failed verification, answers the caller at once without a run.
            caller?.onMediationInitialized(this)
        } else {
            if (caller != null) {
                initListeners?.let {
                    if (!it.contains(caller)) {
                        it.add(caller)
                    }
                } ?: run {
                    initListeners = mutableListOf(caller)
                }
            }
            // State is set first because runInitialization returns early unless the state is 2 or
            // 71.
            state = 2
            runInitialization()
        }
    }

    @WorkerThread
    fun lockInitializeNetwork(network: String) {
        // Adding the same name twice stores it twice, and unlock removes only one copy, so each
        // lock call needs its own unlock.
        Session.registry.apply {
            val locks = lockedNetworks
            if (locks == null) {
                lockedNetworks = mutableListOf(network)
            } else {
                locks.add(network)
            }
        }
    }

    @WorkerThread
    fun unlockInitializeNetwork(network: String) {
        Session.registry.apply {
            // Removes one copy of the name, then resumes that network's adapter only if a lock
            // parked it at state 71.
            lockedNetworks?.remove(network)
            (getAdapterOrNull(network) as? MediationAdapter)
                ?.takeIf { it.state == 71 }
                ?.runInitialization()
        }
    }
}
