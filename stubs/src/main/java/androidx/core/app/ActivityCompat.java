// Stand-in for AndroidX Core's ActivityCompat, written for this project's tests and example: asks the Context about the current process.
package androidx.core.app;

import android.content.Context;
import android.os.Process;

public class ActivityCompat {
    protected ActivityCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        // A null permission is passed straight on here, unlike AndroidX, which throws for it.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
