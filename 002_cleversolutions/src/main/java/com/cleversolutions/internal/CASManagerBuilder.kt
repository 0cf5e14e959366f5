/*
 * Collects manager options through chained setters that each return the same builder, then builds
 * a MediationManager in initialize(application). The Activity and ContextService overloads
 * register their context with ContextServiceImpl and delegate to the Application overload, and the
 * no-argument overload reaches it through the Activity given to the constructor. Outside the main
 * process a do-nothing EmptyMediationManager is returned. Otherwise the manager ID is checked and
 * an existing manager with the same ID is reused. When a new manager is built, process-wide state
 * (demo mode, extras, analytics handler, log sink) is set only by the first caller, and a new
 * MediationRegistry is registered.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdTypeFlags
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.internal.mediation.MediationDebug
import com.cleversolutions.internal.mediation.MediationRegistry

/**
 * The activity is kept only until a manager is built, where the main-process and new-manager paths
 * set it to null; until then it serves as the analytics context and as the target of the
 * no-argument initialize.
 */
class CASManagerBuilder(private var activity: Activity?) : CAS.ManagerBuilder {

    /**
     * An empty value means no ID was given; initialize replaces it with "demo" in test mode or
     * throws.
     */
    private var managerId = ""
    private var initListener: OnInitializationListener? = null
    private var testAdMode = false
    /**
     * Stays Everything unless withEnabledAdTypes or withAdTypes replaces it.
     */
    private var enabledAdTypes = AdTypeFlags.Everything
    /**
     * A repeated key overwrites the earlier value; the map reaches MediationDebug only if no
     * extras were stored there before.
     */
    private val mediationExtras = mutableMapOf<String, String>()
    private var userID = ""

    override fun withManagerId(managerId: String): CAS.ManagerBuilder {
        this.managerId = managerId
        return this
    }

    override fun withInitListener(listener: OnInitializationListener): CAS.ManagerBuilder {
        initListener = listener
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

    override fun withAdTypes(vararg adTypes: AdType): CAS.ManagerBuilder {
        // The mask is rebuilt from scratch rather than added to, so calling with no types leaves
        // it at 0 with no type flag set.
        enabledAdTypes = 0
        for (type in adTypes) {
            enabledAdTypes = enabledAdTypes or type.toFlag()
        }
        return this
    }

    override fun withMediationExtras(key: String, value: String): CAS.ManagerBuilder {
        mediationExtras[key] = value
        return this
    }

    override fun withUserID(userID: String): CAS.ManagerBuilder {
        this.userID = userID
        return this
    }

    override fun initialize(application: Application): MediationManager {
        // Outside the main process only a stub manager is returned
        if (!ContextServiceImpl.isMainProcess(application)) {
            MediationDebug.setDemoAdMode(true)
            MediationDebug.init(application)
            val empty = EmptyMediationManager()
            activity = null
            return empty
        }

        if (managerId.isEmpty()) {
            if (testAdMode) {
                managerId = "demo"
            } else {
                throw RuntimeException("The managerID cannot be empty together. You can use BuildConfig.APPLICATION_ID to set manager ID for your application.")
            }
        }
        ContextServiceImpl.init(application)

        if (userID.isNotEmpty())
            MediationDebug.setUserID(userID)

        // A manager already known under this ID ends the call early instead of building a second
        // one.
        val oldManager = ContextServiceImpl.getManager(managerId)
        if (oldManager != null) {
            // If the manager found reports a different ID, it is not reused and control falls
            // through to build a new one.
            if (managerId != oldManager.managerID) {
                if (MediationDebug.isDebugMode())
                    Log.d("CAS", "Initialize new MediationManager with ID $managerId")
            } else {
                if (MediationDebug.isDebugMode())
                    Log.d("CAS", "Initialize no need MediationManager with ID $managerId already")
                // No new initialization runs, so the listener is told at once that it succeeded,
                // with no error.
                initListener?.onInitialization(true, null)
                return oldManager
            }
        }

        // Null means no manager has set demo mode yet; the first value wins and a later differing
        // value only logs an error.
        if (MediationDebug.getDemoAdMode() == null) {
            MediationDebug.setDemoAdMode(testAdMode)
        } else if (testAdMode != MediationDebug.getDemoAdMode()) {
            Log.e("CAS", "The Demo Ad mode can only be set once on create first CAS Manager.")
        }

        if (mediationExtras.isNotEmpty()) {
            if (MediationDebug.getMediationExtras() == null) {
                MediationDebug.setMediationExtras(mediationExtras)
            } else {
                Log.e("CAS", "The Meta Data can only be set once on create first CAS Manager.")
            }
        }

        // The handler is created once per process, from the builder's activity or, failing that,
        // the activity tracked by ContextServiceImpl.
        if (CAS.settings.analyticsCollectionEnabled && CASAnalytics.handler == null) {
            CASAnalytics.handler = CASAnalytics.getDefaultFirebaseHandler(
                activity ?: ContextServiceImpl.activity
            )
            if (CASAnalytics.handler == null)
                Log.w(
                    "CAS",
                    "You have activated the collection of advertising analytics.\n" +
                            "However, no analytics handler was found. Please create an CASAnalytics.handler."
                )
        }

        // Settings are loaded per manager ID and handed to the new registry.
        val data = SettingsLoader.load(application, managerId)
        // Bit 1 of the collect level enables the log sink
        if (MediationDebug.getLogSink() == null && (data.collectLvl and 1) == 1) {
            val sink = LogSink()
            sink.start()
            MediationDebug.setLogSink(sink)
        }
        val newManager = MediationRegistry(
            managerId,
            data,
            enabledAdTypes,
            CAS.settings as AdsSettingsImpl,
            initListener
        )
        // The new registry becomes the one ContextServiceImpl holds.
        ContextServiceImpl.mediationRegistry = newManager
        activity = null
        return newManager
    }

    override fun initialize(activity: Activity): MediationManager {
        // Stored so the Application overload can use this activity for the analytics handler; it
        // is cleared there once a manager is built.
        this.activity = activity
        val application = activity.application
        ContextServiceImpl.init(application)
        // Reports the activity as started before initialization, so ContextServiceImpl has it as
        // its current activity.
        ContextServiceImpl.onActivityStarted(activity)
        return initialize(application)
    }

    override fun initialize(contextService: ContextService): MediationManager {
        // The caller's ContextService replaces the one ContextServiceImpl uses, before the manager
        // is built from its application.
        ContextServiceImpl.service = contextService
        return initialize(contextService.application)
    }

    /**
     * Works only when the builder was constructed with an Activity; otherwise it throws.
     */
    override fun initialize(): MediationManager {
        activity?.let {
            return initialize(it)
        }
        throw ActivityNotFoundException("Please use new API with Activity or Application parameters in initialize method")
    }
}
