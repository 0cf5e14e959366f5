package com.cleversolutions.internal

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.mediation.AppOpenAdAdapter
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationInitListener
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.AdapterRegistry
import com.cleversolutions.internal.mediation.MediationManagerImpl

internal class AppOpenAdImpl : CASAppOpen, MediationInitListener, Runnable {

    override val managerId: String
    private var manager: MediationManager? = null
    private var context: Context? = null
    private var landscape: Boolean = false
    override fun loadAd(context: Context, landscape: Boolean, loadCallback: LoadAdCallback?) {
        // Once the first request has run, later loads skip settings lookup and go straight to the
        // adapter built then, join the first request while it still waits for the adapter, or
        // fail with code 31 if none was built.
        if (initRequested) {
            val cachedAdapter = adapter
            if (cachedAdapter == null && this.context != null) {
                this.context = context
                this.landscape = landscape
                if (loadCallback != null) this.loadCallback = loadCallback
            } else if (cachedAdapter == null) {
                this.loadCallback = loadCallback
                reportLoadError(31, "Adapter not found")
            } else {
                cachedAdapter.loadAd(context, landscape, loadCallback)
            }
        } else {
            // Context, landscape flag and callback are kept until run() and
            // onMediationInitialized() finish; a null callback keeps any earlier one rather than
            // clearing it.
            this.context = context
            this.landscape = landscape
            if (loadCallback != null) this.loadCallback = loadCallback
            CASHandler.post(this)
        }
    }

    private var initRequested = false
    private var adapter: AppOpenAdAdapter? = null
    override val isAdAvailable: Boolean
        get() = adapter?.isAdAvailable == true

    private var immersiveMode: Boolean = false

    override fun setImmersiveMode(enabled: Boolean) {
        immersiveMode = enabled
    }

    private var loadCallback: LoadAdCallback? = null
    override var contentCallback: AdCallback? = null

    override fun show(activity: Activity) {
        val cachedAdapter = adapter
        if (cachedAdapter != null && cachedAdapter.isAdAvailable) {
            cachedAdapter.show(activity, contentCallback, immersiveMode)
        } else {
            contentCallback?.onShowFailed("Ad not ready")
        }
    }

    /**
     * The callback is cleared before it is invoked, so one pending load gets at most one result
     * even if several failures are reported. The context goes too, as no request waits now.
     */
    private fun reportLoadError(code: Int, message: String) {
        CASHandler.main {
            context = null
            loadCallback?.let {
                loadCallback = null
                it.onAdFailedToLoad(AdError(code, message))
            }
        }
    }

    /**
     * initRequested is set before any outcome, so even a missing adapter makes later loadAd calls
     * take the direct path.
     */
    override fun run() {
        // Loads made before the first run post it again; only the first run starts the request.
        if (initRequested) return
        initRequested = true
        val wrapper = AdapterRegistry.findAdapter("AdMob")
        if (wrapper == null) {
            reportLoadError(
                31,
                "Adapter not found"
            )
        } else if (wrapper.isInitialized) {
            onMediationInitialized(wrapper)
        } else {
            // Subscribe before initialize so a synchronous completion still reaches
            // onMediationInitialized.
            wrapper.subscribeOnInit(this)
            wrapper.initialize()
        }
    }

    override fun onMediationInitialized(wrapper: MediationAdapter) {
        // A manager given to the constructor is used once and then dropped; later calls read
        // settings by managerId instead.
        val settingsData = manager.let { mediationManager ->
            if (mediationManager == null) {
                // No manager given: read settings by manager id
                if (managerId == "demo") {
                    // Check if manager ID is demo then set demo data settings
                    SettingsLoader.createDemoSettings()
                } else {
                    SettingsLoader.loadSettings(
                        context ?: ServiceContext.context,
                        managerId
                    )
                }
            } else {
                // Get parsed settings data from manager
                this.manager = null
                (mediationManager as MediationManagerImpl).settingsData
            }
        }
        val id = settingsData.admob_app_open_ad
        // Null and empty ad unit ids both end the load with error code 1 and leave no adapter, so
        // later loads report code 31.
        if (id.isNullOrEmpty()) {
            reportLoadError(
                1,
                "Ad unit ID not found"
            )
            return
        }
        if (wrapper.isInitialized) {
            val openAd = wrapper.initAppOpenAd(id, this)
            if (openAd != null) {
                this.adapter = openAd
                // Adapter ready to load ad
                CASHandler.main {
                    val cachedContext = context
                    if (cachedContext == null) {
                        reportLoadError(
                            1,
                            "Context is lost"
                        )
                    } else {
                        context = null
                        adapter?.loadAd(cachedContext, landscape, loadCallback)
                        // Ownership of the callback passes to the adapter, so reportLoadError
                        // after this point notifies nobody.
                        loadCallback = null
                    }
                }
            } else {
                reportLoadError(
                    31,
                    "Adapter not found"
                )
            }
        } else {
            // Init finished without success: the adapter's own message is preferred over the
            // generic one.
            reportLoadError(
                0,
                wrapper.errorMessage ?: "Adapter not initialized"
            )
        }
    }

    constructor(managerId: String) {
        this.managerId = managerId
    }

    constructor(manager: MediationManager) {
        managerId = manager.managerID
        this.manager = manager
    }
}
