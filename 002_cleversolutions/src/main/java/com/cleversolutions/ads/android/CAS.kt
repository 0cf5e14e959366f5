package com.cleversolutions.ads.android

import android.app.Activity
import android.app.Application

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdTypeFlags
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.TargetingOptions
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.IntegrationVerifier
import com.cleversolutions.internal.CASManagerBuilder
import com.cleversolutions.internal.ContextServiceImpl

import kotlin.ReplaceWith
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Main API for initialization SDK and access to MediationManager.
 * It is recommended to use CAS.buildManager() setup process and initialize new MediationManager.
 */
object CAS {

    /**
     * Getter for the default SDK settings.
     */
    @JvmStatic
    val settings: AdsSettings = AdsSettingsImpl()

    /**
     * Access to the object with predefined targeting options to tune ad mediation and bidding
     */
    @JvmStatic
    val targetingOptions = TargetingOptions()

    /**
     * The version string is a fixed literal compiled into the SDK, so it changes only when this
     * source changes.
     */
    @JvmStatic
    fun getSDKVersion(): String = "2.5.2-dev"

    /**
     * Returns Default MediationManager or null if it is not initialized.
     */
    @JvmStatic
    val manager: MediationManager?
        get() = ContextServiceImpl.manager

    /**
     * Recommended method to initialize MediationManager.
     * @return Special CAS.ManagerBuilder which method
     * [ManagerBuilder.initialize] create and return new MediationManager.
     */
    @JvmStatic
    fun buildManager(): ManagerBuilder = CASManagerBuilder(null)

    /**
     * Recommended method to initialize MediationManager.
     * @param activity Activity instance passed to the builder.
     * @return Special CAS.ManagerBuilder which method
     * [ManagerBuilder.initialize] create and return new MediationManager.
     */
    @Deprecated("Use buildManager() without Activity instead. And initialize method with Activity or Application.",
        ReplaceWith("CAS.buildManager()")
    )
    /**
     * The Activity is handed straight to the builder; the no-argument overload passes null instead
     * and expects the context later through one of the initialize methods.
     */
    @JvmStatic
    fun buildManager(activity: Activity): ManagerBuilder = CASManagerBuilder(activity)

    /**
     * Create and initialize MediationManager for target selected Activity context.
     * Creating state is asynchronous, ready got
     * when [OnInitializationListener] will be called.
     *
     * @param activity  Activity instance for initializing all dependencies and target Activity for next loaded ads.
     * @param managerID  Manager ID or null.
     * @param enabledAdTypes  Types of ads that can be loaded.
     * @param demoAdMode   If mode is activated, you can test ads.
     * @param onInitializationListener   Called when initialization of the manager has finalized.
     * @return A MediationManager for loading and displaying Ads.
     */
    @Deprecated("We recommend using the builder for initialization new manager.",
        ReplaceWith("this.buildManager()" +
                ".withEnabledAdTypes(enabledAdTypes)" +
                ".withTestAdMode(demoAdMode)" +
                ".withManagerId(managerID)" +
                ".withInitListener(onInitializationListener)" +
                ".initialize(activity)"
        )
    )
    /**
     * JvmOverloads generates the shorter Java overloads, so the defaults of 15 ad type flags, no
     * demo mode and no listener also apply to Java callers that omit trailing arguments.
     */
    @JvmOverloads
    @JvmStatic
    fun initialize(activity: Activity,
                   managerID: String?,
                   @AdTypeFlags.Def enabledAdTypes: Int = AdTypeFlags.Everything,
                   demoAdMode: Boolean = false,
                   onInitializationListener: OnInitializationListener? = null): MediationManager {
        // Ad types and test mode are always applied, even when left at their defaults, so the
        // builder state matches the arguments exactly.
        val manager = buildManager()
            .withEnabledAdTypes(enabledAdTypes)
            .withTestAdMode(demoAdMode)
        // Manager ID and listener are applied only when given, because the builder methods take
        // non-null values; a null ID leaves whatever the builder chooses by default.
        if (managerID != null)
            manager.withManagerId(managerID)
        if (onInitializationListener != null)
            manager.withInitListener(onInitializationListener)
        // Returns immediately with the manager object, while initialization completes
        // asynchronously and is reported through the listener.
        return manager.initialize(activity)
    }

    /**
     * Check the correctness of the availability and correct integration of the Ad networks contained in the SDK.
     * See logs for more info.
     * @param activity Activity for getting SDK errors and create simple ad for test.
     */
    @JvmStatic
    fun validateIntegration(activity: Activity) {
        // Verification is posted to the CASHandler rather than run inline, so this call returns at
        // once and results appear later in the logs.
        CASHandler.post(IntegrationVerifier(activity))
    }

    /**
     * Builder for initialize new MediationManager
     * @see [buildManager]
     */
    interface ManagerBuilder {

        /**
         * Define the Manager ID.
         *
         * @param managerId Manager ID.
         * @return Self to provide chaining calling builder methods
         */
        fun withManagerId(managerId: String): ManagerBuilder

        /**
         * Set the callback [OnInitializationListener] to know when mediation ready to load ads.
         *
         * @param listener A listener which implements the interface to listen initialization state.
         * @return Self to provide chaining calling builder methods
         */
        fun withInitListener(listener: OnInitializationListener): ManagerBuilder

        /**
         * Enables or disables the test ad mode.
         *
         * @param test True to enable test ads.
         * @return Self to provide chaining calling builder methods
         */
        fun withTestAdMode(test: Boolean): ManagerBuilder

        /**
         * Specifies which ad types you want to load.
         *
         * @param adTypes The types of ads available for presentation.
         * @return Self to provide chaining calling builder methods
         * @see [AdType]
         */
        fun withAdTypes(vararg adTypes: AdType): ManagerBuilder

        /**
         * Specifies which ad types you want to load.
         *
         * @param adTypes The type of available ads for presentation in which AdTypeFlags can be used.
         * @return Self to provide chaining calling builder methods
         * @see [AdTypeFlags]
         */
        @Deprecated("Use a new, more intuitive function to select Ad Types.",
            ReplaceWith("this.withAdTypes(AdType.Banner, AdType.Interstitial, AdType.Rewarded)")
        )
        /**
         * Takes an AdTypeFlags bit mask instead of AdType values; the replacement hint selects the
         * three types Banner, Interstitial and Rewarded.
         */
        fun withEnabledAdTypes(@AdTypeFlags.Def adTypes: Int): ManagerBuilder

        /**
         * Specifies a custom user id.
         *
         * @param userID User ID.
         * @return Self to provide chaining calling builder methods
         */
        fun withUserID(userID: String): ManagerBuilder

        /**
         * Specifies extras info for mediation network if needed for mediation networks classes.
         * @return Self to provide chaining calling builder methods
         */
        fun withMediationExtras(key: String, value: String): ManagerBuilder

        /**
         * Start init of the current manager for the given [ContextService].
         * Creating state is asynchronous, ready got when [OnInitializationListener] will be called.
         * @param contextService ContextService interface to receive all app lifecycle events from service.
         *
         * @return Initialized MediationManager object
         */
        fun initialize(contextService: ContextService): MediationManager

        /**
         * @see [initialize]
         */
        fun initialize(activity: Activity): MediationManager

        /**
         * Start init of the current manager for Application context.
         * Creating state is asynchronous, ready got when [OnInitializationListener] will be called.
         * @param application Application context for init internal work
         *
         * @return Initialized MediationManager object
         */
        fun initialize(application: Application): MediationManager

        /**
         * @see [initialize]
         * Attempt to create a mediation manager instance from the current context.
         */
        @Deprecated(message = "Use initialize with Application or Activity instead.",
            ReplaceWith("this.initialize(activity)"))
        /**
         * This overload takes no context, so the manager must find one from the current state of
         * the app.
         */
        fun initialize(): MediationManager
    }
}
