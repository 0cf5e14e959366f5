// Stand-in for the IronSource SDK's InterstitialActivity: an empty Activity whose presence marks the SDK as installed.
package com.ironsource.sdk.controller;

import android.app.Activity;

public class InterstitialActivity extends Activity {
}
