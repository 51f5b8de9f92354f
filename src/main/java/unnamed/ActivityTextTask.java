package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Run on the UI thread with a text: action 1 opens it as a URL in the browser, 2 dials it as a
 * phone number, 3 copies it to the clipboard.
 */
public final class ActivityTextTask implements Runnable {

    public final Activity activity;
    public final String text;
    public final int action;

    public ActivityTextTask(Activity activity, String text, int action) {
        this.activity = activity;
        this.text = text;
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 1:
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text)));
                break;
            case 2:
                activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + text)));
                break;
            case 3:
                ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("text", text));
                break;
        }
    }
}
