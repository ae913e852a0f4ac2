package garlania.android.app.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import garlania.android.app.R;

/** Order tracking (a later issue): for now only its title. */
public class TrackOrderActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(R.string.track_order);
        title.setPadding(48, 48, 48, 48);
        title.setTextSize(22);
        setContentView(title);
    }
}
