// Stand-in for the AdColony SDK's AdColonyInterstitialActivity, written for this project's tests and example: an empty Activity.
package com.adcolony.sdk;

import android.app.Activity;

public class AdColonyInterstitialActivity extends Activity {
}
