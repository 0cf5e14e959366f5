// Stand-in for the Yandex Mobile Ads SDK's AdActivity, written for this project's tests and example: an empty Activity whose presence marks the SDK as installed.
package com.yandex.mobile.ads.common;

import android.app.Activity;

public class AdActivity extends Activity {
}
