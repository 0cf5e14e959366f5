// Stand-in for the MoPub SDK's MoPubFullscreenActivity, written for this project's tests and example: an empty Activity.
package com.mopub.mobileads;

import android.app.Activity;

public class MoPubFullscreenActivity extends Activity {
}
