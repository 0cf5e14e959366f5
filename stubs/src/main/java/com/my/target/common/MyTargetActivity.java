// Stand-in for the myTarget SDK's MyTargetActivity, written for this project's tests and example: an empty Activity.
package com.my.target.common;

import android.app.Activity;

public class MyTargetActivity extends Activity {
}
