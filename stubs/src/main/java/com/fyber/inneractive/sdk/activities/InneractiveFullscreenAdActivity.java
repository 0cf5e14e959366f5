// Stand-in for the FairBid SDK's InneractiveFullscreenAdActivity, written for this project's tests and example: an empty Activity.
package com.fyber.inneractive.sdk.activities;

import android.app.Activity;

public class InneractiveFullscreenAdActivity extends Activity {
}
