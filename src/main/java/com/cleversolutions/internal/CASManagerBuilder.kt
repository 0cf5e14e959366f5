/*
 * Collects mediation manager options through chained setters, then builds a MediationManager in
 * initialize. The Activity, ContextService and no-argument overloads all end in
 * initialize(Application). That method checks the process and resolves the manager ID, attaches
 * ServiceContext, returns an already registered manager with the same ID, and applies process-wide
 * values to AdapterRegistry only when they are still unset. Otherwise it creates a new
 * MediationManagerImpl. The held activity is released on the stub path and after a new manager is
 * created.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdTypeFlags
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.internal.mediation.AdapterRegistry
import com.cleversolutions.internal.mediation.MediationManagerImpl

/**
 * The activity is optional here; it is kept so the no-argument initialize can use it and so the
 * analytics handler lookup can prefer it over the application.
 */
internal class CASManagerBuilder(private var activity: Activity?) : CAS.ManagerBuilder {

    private var managerId = ""
    private var initListener: OnInitializationListener? = null
    private var testAdMode = false
    /**
     * Starts with every ad type enabled; both withEnabledAdTypes and withAdTypes replace this
     * value rather than adding to it.
     */
    private var enabledAdTypes = AdTypeFlags.Everything
    private val mediationExtras = mutableMapOf<String, String>()
    private var userId = ""

    override fun withManagerId(managerId: String): CAS.ManagerBuilder {
        this.managerId = managerId
        return this
    }

    override fun withInitListener(listener: OnInitializationListener): CAS.ManagerBuilder {
        this.initListener = listener
        return this
    }

    override fun withTestAdMode(testAdMode: Boolean): CAS.ManagerBuilder {
        this.testAdMode = testAdMode
        return this
    }

    override fun withEnabledAdTypes(enabledAdTypes: Int): CAS.ManagerBuilder {
        this.enabledAdTypes = enabledAdTypes
        return this
    }

    /**
     * ORs together the flag of each given type, so calling it with no arguments leaves no ad type
     * enabled.
     */
    override fun withAdTypes(vararg adTypes: AdType): CAS.ManagerBuilder {
        var flatAdTypes = 0
        for (adType in adTypes)
            flatAdTypes = flatAdTypes or adType.toFlag()
        enabledAdTypes = flatAdTypes
        return this
    }

    /**
     * Setting the same key twice keeps only the last value.
     */
    override fun withMediationExtras(key: String, value: String): CAS.ManagerBuilder {
        mediationExtras[key] = value
        return this
    }

    override fun withUserID(userID: String): CAS.ManagerBuilder {
        userId = userID
        return this
    }

    override fun initialize(application: Application): MediationManager {
        // Outside the main process return a stub manager
        if (!ServiceContext.isMainProcess(application)) {
            // A secondary process is forced into test mode and gets an EmptyMediationManager; the
            // manager ID is not checked on this path.
            AdapterRegistry.testMode = true
            AdapterRegistry.initSecondProcess(application)
            val manager = EmptyMediationManager()
            activity = null
            return manager
        }

        // The managerID cannot be empty
        if (managerId.isEmpty()) {
            // An empty ID is accepted only in test mode, where it becomes "demo"; otherwise the
            // exception is thrown before anything is attached.
            if (testAdMode) {
                managerId = "demo"
            } else {
                throw RuntimeException("The managerID cannot be empty together. You can use BuildConfig.APPLICATION_ID to set manager ID for your application.")
            }
        }

        // Attach to application context
        ServiceContext.attach(application)

        // An empty user ID leaves any user ID set by an earlier builder in place.
        if (userId.isNotEmpty())
            AdapterRegistry.userId = userId

        // Check if MediationManager with this ID already exist
        ServiceContext.getManager(managerId)?.let {
            // A live manager under the same ID is reused: the listener is told of success at once
            // and no settings are loaded. Unlike the other paths, the activity is not released
            // here.
            if (it.managerID == managerId) {
                DebugLog.d("Initialize no need MediationManager with ID $managerId already")
                initListener?.onInitialization(true, null)
                return it
            } else {
                DebugLog.d("Initialize new MediationManager with ID $managerId")
            }
        }

        // Update test ad mode
        if (AdapterRegistry.testMode == null) {
            // The first manager decides test mode for the whole process; a later differing value
            // is only logged.
            AdapterRegistry.testMode = testAdMode
        } else if (testAdMode != AdapterRegistry.testMode) {
            DebugLog.e("The Demo Ad mode can only be set once on create first CAS Manager.")
        }

        // Update mediation config
        if (mediationExtras.isNotEmpty()) {
            // Extras apply only while no config exists, so only the first builder that has extras
            // sets them.
            if (AdapterRegistry.config == null) {
                AdapterRegistry.config = mediationExtras
            } else {
                DebugLog.e("The Meta Data can only be set once on create first CAS Manager.")
            }
        }

        // The handler lookup runs at most until a handler is set, and only while analytics
        // collection is enabled.
        if (CAS.settings.analyticsCollectionEnabled && CASAnalytics.handler == null) {
            // Try the default Firebase analytics handler
            CASAnalytics.handler =
                CASAnalytics.getDefaultFirebaseHandler(activity ?: application)
            if (CASAnalytics.handler == null) {
                DebugLog.w("You have activated the collection of advertising analytics.\n" +
                        "However, no analytics handler was found. Please create an CASAnalytics.handler.")
            }
        }
        // Load settings for this manager
        val settings = SettingsLoader.loadSettings(application, managerId)
        // Start ANR watchdog if enabled in settings
        if (settings.collectANR == 1 && AdapterRegistry.logListener == null) {
            // The watchdog is started once per process; the logListener slot records that it is
            // running.
            AdapterRegistry.logListener = ANRWatchdog().apply { start() }
        }
        // Create new Manager for this ID
        return MediationManagerImpl(
            managerId,
            settings,
            enabledAdTypes,
            CAS.settings as AdsSettingsImpl,
            initListener
        ).also {
            // The new manager becomes the current one, and then the builder drops its activity.
            ServiceContext.currentManager = it
        }.also { activity = null }
    }

    override fun initialize(activity: Activity): MediationManager {
        // The activity is reported as started by hand, because attach may register the lifecycle
        // callbacks only after this activity has already started.
        this.activity = activity
        val application = activity.application
        ServiceContext.attach(application)
        ServiceContext.onActivityStarted(activity)
        return initialize(application)
    }

    override fun initialize(contextService: ContextService): MediationManager {
        // Setting this first means attach finds a service already present and does not create its
        // own ServiceContext.
        ServiceContext.contextService = contextService
        return initialize(contextService.application)
    }

    override fun initialize(): MediationManager {
        // The local copy allows a null check on the mutable property.
        val activity = activity
        if (activity != null)
            return initialize(activity)
        throw ActivityNotFoundException("Please use new API with Activity or Application " +
                "parameters in initialize method")
    }

}
