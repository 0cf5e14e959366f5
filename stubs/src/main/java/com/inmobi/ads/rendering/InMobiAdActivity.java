// Stand-in for the InMobi SDK's InMobiAdActivity, written for this project's tests and example: an empty Activity.
package com.inmobi.ads.rendering;

import android.app.Activity;

public class InMobiAdActivity extends Activity {
}
