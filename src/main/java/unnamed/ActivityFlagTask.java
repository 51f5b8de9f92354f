package unnamed;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Run on the UI thread: sets or clears a window flag, for action 0 FLAG_SECURE (signed-in content
 * stays out of screenshots), for 1 FLAG_KEEP_SCREEN_ON (while an SMS code is awaited).
 */
public final class ActivityFlagTask implements Runnable {

    public final boolean on;
    public final Activity activity;
    public final int action;

    public ActivityFlagTask(boolean on, Activity activity, int action) {
        this.on = on;
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void run() {
        int flag = action == 0 ? WindowManager.LayoutParams.FLAG_SECURE : WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        if (on) {
            activity.getWindow().addFlags(flag);
        } else {
            activity.getWindow().clearFlags(flag);
        }
    }
}
