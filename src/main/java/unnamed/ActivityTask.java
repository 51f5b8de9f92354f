package unnamed;

import android.app.Activity;

/**
 * Run on the UI thread: action 0 finishes the activity.
 */
public final class ActivityTask implements Runnable {

    public final Activity activity;
    public final int action;

    public ActivityTask(Activity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
