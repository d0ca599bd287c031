/*
 * Holds an Android activity and its callbacks as fixed fields, plus a pending request that other
 * code may replace.
 */
package unnamed;

import android.app.Activity;

public final class ActivityHelper {
    public Request pendingRequest;
    public final Activity activity;
    public final Callbacks callbacks;

    public ActivityHelper(Activity activity, ActivityRegistry registry, Callbacks callback) {
        super();
        this.activity = activity;
        this.callbacks = callback;
    }
}
