package garlania.android.app.utils;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import garlania.android.app.R;

/** The app's JavaScript bridge ("AndroidBridge") for its web views; screens add their own calls. */
public class BaseJsBridge {
    /**
     * This may be any Context; the NEW_TASK flag below lets it be a non-Activity one.
     */
    private final Context context;

    public BaseJsBridge(Context context) {
        this.context = context;
    }

    /** Opens the share sheet with the page's text. */
    @JavascriptInterface
    public void shareData(String shareText) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(Intent.createChooser(share, context.getString(R.string.app_name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
