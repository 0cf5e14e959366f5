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
import com.cleversolutions.internal.mediation.MediationDebug
import com.cleversolutions.internal.mediation.MediationRegistry

/**
 * App-open ad that defers adapter setup: the first loadAd queues this Runnable, which finds the
 * AdMob wrapper, waits for its init and then loads with the stored context and callback.
 */
internal class AppOpenAdImpl : CASAppOpen, MediationInitListener, Runnable {

    /**
     * Keeps the manager so its settings can be read once at init instead of loading them by id.
     */
    constructor(manager: MediationManager) : super() {
        this.manager = manager
        managerId = manager.managerID
    }

    constructor(managerId: String) : super() {
        this.managerId = managerId
    }

    private var manager: MediationManager? = null
    override val managerId: String

    override var contentCallback: AdCallback? = null

    private var adapter: AppOpenAdAdapter? = null

    private var context: Context? = null // Temp for init only
    private var loadImmediately = false // Temp for init only
    private var loadCallback: LoadAdCallback? = null // Temp for init only
    private var immersiveMode = false

    override fun isAdAvailable(): Boolean {
        return adapter?.isAdAvailable() == true
    }

    override fun setImmersiveMode(enabled: Boolean) {
        immersiveMode = enabled
    }

    override fun show(activity: Activity) {
        val adapter = adapter
        if (adapter != null && adapter.isAdAvailable()) {
            adapter.show(activity, contentCallback, immersiveMode)
        } else {
            contentCallback?.onShowFailed("Ad not ready")
        }
    }

    // Delivers the failure to the pending load callback on the main thread; no request waits now
    private fun onLoadFailed(code: Int, message: String) {
        // Clears the callback before invoking it so a failure is reported at most once.
        CASHandler.main {
            context = null
            val callback = loadCallback
            if (callback != null) {
                loadCallback = null
                callback.onAdFailedToLoad(AdError(code, message))
            }
        }
    }

    override fun loadAd(context: Context, immediate: Boolean, callback: LoadAdCallback?) {
        if (started) {
            val adapter = adapter
            if (adapter == null && this.context != null) {
                // The first request still waits for the adapter: this load joins it.
                this.context = context
                loadImmediately = immediate
                if (callback != null) loadCallback = callback
            } else if (adapter == null) {
                loadCallback = callback
                onLoadFailed(31, "Adapter not found")
            } else {
                adapter.loadAd(context, immediate, callback)
            }
        } else {
            this.context = context
            loadImmediately = immediate
            // A null callback keeps any callback stored by an earlier call, so repeated loads
            // before start still report to it.
            if (callback != null) loadCallback = callback
            CASHandler.post(this)
        }
    }

    /**
     * Set at the start of run, so loads arriving after that go straight to the adapter, join the
     * request while it waits for the adapter, or fail with code 31 if none was created.
     */
    private var started = false
    override fun run() {
        // Loads made before the first run post it again; only the first run starts the request.
        if (started) return
        started = true
        val wrapper = MediationDebug.findAdapter("AdMob")
        if (wrapper == null) {
            onLoadFailed(31, "Adapter not found")
            return
        } else if (wrapper.isInitialized) {
            onMediationInitialized(wrapper)
        } else {
            wrapper.subscribeOnInit(this)
            wrapper.initialize()
        }
    }

    override fun onMediationInitialized(wrapper: MediationAdapter) {
        // The manager reference is dropped after its settings are read once; the id "demo" uses
        // built-in settings, any other id loads stored settings.
        val settings = manager?.let {
            (it as MediationRegistry).getSettings().also { manager = null }
        } ?: if (managerId == "demo") {
            SettingsLoader.demoSettings()
        } else {
            // Falls back to the shared service context when no load context was kept.
            SettingsLoader.loadSettings(context ?: ContextService.context, managerId)
        }
        val adUnit = settings.admob_app_open_ad
        if (adUnit.isNullOrEmpty()) {
            onLoadFailed(1, "Ad unit ID not found")
            return
        }
        if (wrapper.isInitialized) {
            val adapter = wrapper.initAppOpenAd(adUnit, this)
            if (adapter != null) {
                this.adapter = adapter
                // Loading runs on the main thread; context and callback are cleared so they are
                // not held after use and the callback fires only once.
                CASHandler.main {
                    val context = context
                    if (context != null) {
                        this.context = null
                        this.adapter?.loadAd(context, loadImmediately, loadCallback)
                        loadCallback = null
                    } else {
                        // Reached when the context is no longer kept.
                        onLoadFailed(1, "Context is lost")
                    }
                }
            } else {
                onLoadFailed(31, "Adapter not found")
            }
        } else {
            // Error code 0 carries the wrapper's own message when it has one.
            onLoadFailed(0, wrapper.errorMessage ?: "Adapter not initialized")
        }
    }
}
