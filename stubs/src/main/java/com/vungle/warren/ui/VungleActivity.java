// Stand-in for the Vungle SDK's VungleActivity, written for this project's tests and example: an empty Activity.
package com.vungle.warren.ui;

import android.app.Activity;

public class VungleActivity extends Activity {
}
