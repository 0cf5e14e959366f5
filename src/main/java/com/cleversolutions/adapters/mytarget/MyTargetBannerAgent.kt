/*
 * Shows a myTarget banner view through the mediation banner base class. Each request that is not
 * already ready builds a fresh view on the main thread. The view's size follows the requested
 * height, and it loads from bid markup when the bid unit has some, otherwise by slot id. The view
 * lives in view until a failed load, disposeAd or the next request replaces it. SDK listener
 * callbacks become the base class's loaded, failed and clicked events.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.my.target.ads.MyTargetView

class MyTargetBannerAgent(
	private val slotId: Int,
	private val bidUnit: MyTargetBidUnit?
) : MediationBannerAgent(), MyTargetView.MyTargetViewListener {

	override var view: MyTargetView? = null

	override val versionInfo: String
		get() = "5.13.3"

	override fun requestAd() {
		// A view that is already ready is reported as loaded again instead of being rebuilt.
		if (isAdReady()) {
			onAdLoaded()
			return
		}
		requestMainThread()
		super.requestAd()
	}

	override fun onRequestMainThread() {
		val context = contextService.context
		try {
			// The previous view is destroyed first; any failure is only logged, so the new request
			// still goes on.
			view?.destroy()
		} catch (e: Throwable) {
			warning("Destroy view: $e")
		}
		// Heights map downward: above 249 gives 300x250, 90 to 249 gives 728x90 and 50 to 89 gives
		// 320x50. For example, height 100 gets 728x90. Below 50 the agent reports a wrong size and
		// loads nothing.
		val mtSize = when {
			size.height > 249 -> MyTargetView.AdSize.ADSIZE_300x250
			size.height > 89 -> MyTargetView.AdSize.ADSIZE_728x90
			size.height > 49 -> MyTargetView.AdSize.ADSIZE_320x50
			else -> {
				onAdWrongSize()
				return
			}
		}
		val targetView = MyTargetView(context).apply {
			setSlotId(slotId)
			adSize = mtSize
			// Refresh is off so the SDK does not rotate ads by itself inside this view.
			setRefreshAd(false)
			mediationEnabled = false
			listener = this@MyTargetBannerAgent
			layoutParams = createLayoutParams()
			val params = customParams
			val options = CAS.targetingOptions
			params.age = options.age
			// Gender 1 and 2 are passed through, anything else becomes -1
			params.gender = when (options.gender) {
				1 -> 1
				2 -> 2
				else -> -1
			}
		}
		view = targetView
		bidUnit?.adMarkup?.let {
			log("Load with bid: $it")
			targetView.loadFromBid(it)
		} ?: targetView.load()
	}

	override fun resume() {
		super.resume()
		// The bid win notice is sent when the banner resumes, not when it loads.
		bidUnit?.fireWinNotice()
	}

	override fun disposeAd() {
		super.disposeAd()
		destroyMainThread(view)
		view = null
	}

	override fun onDestroyMainThread(target: Any) {
		super.onDestroyMainThread(target)
		(target as? MyTargetView)?.destroy()
	}

	override fun onLoad(targetView: MyTargetView) {
		onAdLoaded()
	}

	override fun onNoAd(error: String, targetView: MyTargetView) {
		// A no-ad result also destroys the view, so the failed view is not kept for later.
		destroyMainThread(view)
		view = null
		onAdFailedToLoad(error)
	}

	override fun onShow(targetView: MyTargetView) {}

	override fun onClick(targetView: MyTargetView) {
		onAdClicked()
	}
}
