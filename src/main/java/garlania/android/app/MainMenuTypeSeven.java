package garlania.android.app;

import garlania.android.app.activities.BaseActivity;

/** The tabbed main menu of other app layouts; this app opens its features in MainMenuContainerActivity. Known by name only. */
public class MainMenuTypeSeven extends BaseActivity {
}
