package garlania.android.app.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import garlania.android.app.R;
import privaza.android.baselib.utils.AnalyticsTracker;

/** Base of the app's screens: the toolbar as action bar, and feature tracking. */
public abstract class BaseActivity extends AppCompatActivity {
    protected Toolbar toolbar;
    protected AnalyticsTracker featureHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        featureHelper = AnalyticsTracker.getInstance(this);
    }

    protected void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /** Shows the screen's title in the toolbar. */
    protected void setupCommonViews() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }
}
