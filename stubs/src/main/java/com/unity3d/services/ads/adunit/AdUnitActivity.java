// Stand-in for the Unity Ads SDK's AdUnitActivity, written for this project's tests and example: an empty Activity.
package com.unity3d.services.ads.adunit;

import android.app.Activity;

public class AdUnitActivity extends Activity {
}
