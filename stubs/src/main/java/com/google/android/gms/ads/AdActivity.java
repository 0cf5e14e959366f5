// Stand-in for the Google Mobile Ads SDK's AdActivity, written for this project's tests and example: an empty Activity whose presence marks the SDK as installed.
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
