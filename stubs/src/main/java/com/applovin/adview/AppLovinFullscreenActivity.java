// Stand-in for the AppLovin SDK's AppLovinFullscreenActivity: an empty Activity whose presence marks the SDK as installed.
package com.applovin.adview;

import android.app.Activity;

public class AppLovinFullscreenActivity extends Activity {
}
