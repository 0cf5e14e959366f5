// Stand-in for the Audience Network SDK's AudienceNetworkActivity: an empty Activity whose presence marks the SDK as installed.
package com.facebook.ads;

import android.app.Activity;

public class AudienceNetworkActivity extends Activity {
}
