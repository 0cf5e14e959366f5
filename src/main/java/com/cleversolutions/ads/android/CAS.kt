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
import com.cleversolutions.internal.CASManagerBuilder
import com.cleversolutions.internal.IntegrationHelper
import com.cleversolutions.internal.ServiceContext

/**
 * Entry point of the mediation SDK; every member is static for Java callers, and settings and
 * targeting options are single instances shared by all managers.
 */
object CAS {

    /**
     * Get the version of SDK.
     */
    @JvmStatic
    fun getSDKVersion() = "2.5.1"

    /**
     * Ads Settings to customize the behavior of the Mediation SDK.
     */
    @JvmStatic
    val settings: AdsSettings = AdsSettingsImpl()

    /**
     * Shared targeting options object; changes to it apply to every manager that reads it.
     */
    @JvmStatic
    val targetingOptions = TargetingOptions()

    /**
     * Get started Mediation Manager if created
     * otherwise return null.
     * NOTE: To create Manager with your settings
     * use CAS.buildManager().initialize(context)
     */
    @JvmStatic
    val manager: MediationManager?
        get() = ServiceContext.currentManager

    /**
     * Creates a ManagerBuilder to first configure settings the MediationManager.
     * Example:
     * <pre class="prettyprint">
     * val manager = CAS.buildManager()
     *                      .withManagerId("demo")
     *                      .withAdTypes(AdType.Interstitial, AdType.Banner)
     *                      .withTestAdMode(BuildConfig.DEBUG)
     *                      .initialize(this)
     * </pre>
     */
    @JvmStatic
    fun buildManager(): ManagerBuilder {
        // A null Activity means the context is supplied later through one of the initialize
        // overloads.
        return CASManagerBuilder(null)
    }

    /**
     * Creates a ManagerBuilder to first configure settings the MediationManager.
     * ManagerBuilder and after call initialize(Activity) or initialize(Application).
     * Example, creating with custom user ID:
     * <pre class="prettyprint">
     * val manager = CAS.buildManager(activity)
     *                      .withManagerId("demo")
     *                      .withAdTypes(AdType.Interstitial, AdType.Banner)
     *                      .withTestAdMode(BuildConfig.DEBUG)
     *                      .withUserID(BuildConfig.VERSION_NAME)
     *                      .initialize(activity)
     * </pre>
     */
    @Deprecated(
        "Use buildManager() without Activity instead. And initialize method with Activity or Application.",
        ReplaceWith("CAS.buildManager()"),
        DeprecationLevel.WARNING,
    )
    @JvmStatic
    fun buildManager(activity: Activity): ManagerBuilder {
        // The Activity passed here is held by the builder, so initialize() without arguments can
        // still find a context.
        return CASManagerBuilder(activity)
    }

    /**
     * Used for initialize the Mediation Manager.
     * @param activity current activity of application.
     * @param managerID Manager ID from dash for integration.
     * @param enabledAdTypes flags of enabled ad types.
     * @param demoAdMode Initialize in demo ad mode.
     * @param onInitializationListener Optional listener of the initialization.
    */
    @Deprecated(
        "We recommend using the builder for initialization new manager.",
        ReplaceWith(
            "this.buildManager().withEnabledAdTypes(enabledAdTypes)" +
                    ".withTestAdMode(demoAdMode)" +
                    ".withManagerId(managerID)" +
                    ".withInitListener(onInitializationListener)" +
                    ".initialize(activity)"
        ),
        DeprecationLevel.WARNING,
    )
    @JvmStatic
    @JvmOverloads
    fun initialize(
        activity: Activity,
        managerID: String?,
        @AdTypeFlags.Def enabledAdTypes: Int = AdTypeFlags.Everything,
        demoAdMode: Boolean = false,
        onInitializationListener: OnInitializationListener? = null
    ): MediationManager {
        // The builder is always built without an Activity; the Activity is given only to the final
        // initialize call.
        val builder = buildManager()
            .withEnabledAdTypes(enabledAdTypes)
            .withTestAdMode(demoAdMode)

        // The manager ID and listener are set only when given, so the builder keeps its own
        // defaults for null values.
        if (managerID != null) builder.withManagerId(managerID)
        if (onInitializationListener != null) builder.withInitListener(onInitializationListener)
        return builder.initialize(activity)
    }

    /**
     * Check the ad integration.
     */
    @JvmStatic
    fun validateIntegration(activity: Activity) {
        // The check is posted to the SDK handler rather than run inline on the calling thread.
        CASHandler.post(IntegrationHelper(activity))
    }

    /**
     * Interface for dynamically creating an Manager CAS,
     * contains methods for setup necessary settings.
     */
    interface ManagerBuilder {

        /**
         * Each builder method returns the builder so that calls can be chained before initialize.
         */
        fun withManagerId(managerId: String): ManagerBuilder

        fun withInitListener(listener: OnInitializationListener): ManagerBuilder

        fun withTestAdMode(test: Boolean): ManagerBuilder

        @Deprecated(
            "Use a new, more intuitive function to select Ad Types.",
            ReplaceWith(
                "this.withAdTypes(AdType.Banner, AdType.Interstitial, AdType.Rewarded)",
                "com.cleversolutions.ads.AdType"
            ),
            DeprecationLevel.WARNING
        )
        /**
         * Takes a bit mask of ad type flags; the deprecated initialize passes 15 as its default
         * value.
         */
        fun withEnabledAdTypes(@AdTypeFlags.Def adTypes: Int): ManagerBuilder

        fun withAdTypes(vararg adTypes: AdType): ManagerBuilder

        fun withUserID(userID: String): ManagerBuilder

        fun withMediationExtras(key: String, value: String): ManagerBuilder

        /**
         * Init manager with the Application.
         */
        fun initialize(application: Application): MediationManager

        @Deprecated(
            "Use initialize with Application or Activity instead.",
            ReplaceWith("this.initialize(activity)")
        )
        /**
         * Has no context parameter, so it depends on an Activity given earlier to
         * buildManager(activity).
         */
        fun initialize(): MediationManager

        /**
         * Init manager with the Activity.
         */
        fun initialize(activity: Activity): MediationManager

        /**
         * Init manager with the given ContextService.
         * @param contextService Context realization with custom MediationManager.
         */
        fun initialize(contextService: ContextService): MediationManager
    }
}
