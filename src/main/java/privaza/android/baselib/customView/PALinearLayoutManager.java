package privaza.android.baselib.customView;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/** The vertical list layout of the app's paged lists. */
public class PALinearLayoutManager extends LinearLayoutManager {
    public PALinearLayoutManager(Context context) {
        // Vertical and not reversed, exactly as LinearLayoutManager with no further arguments.
        super(context);
    }
}
