package garlania.android.app.activities;

import android.os.Bundle;

import garlania.android.app.R;
import garlania.android.app.orders.MyOrdersFragment;

/** The customer's orders when the app's orders layout is not the in-app list: the same orders screen on its own. */
public class TrackOrderActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.track_order);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MyOrdersFragment()).commit();
        }
    }
}
