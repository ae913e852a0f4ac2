package privaza.android.baselib.utils;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import privaza.android.baselib.model.AppDetails;
import privaza.android.baselib.model.LaunchFeature;

/**
 * App-wide state: the app's settings as read at start, and the features stacked in the container.
 */
public class AppConfig {
    public static Stack<Fragment> fragmentStack = new Stack<>();
    public static AppDetails appDetails;
    public static List<LaunchFeature> launchFeatures = new ArrayList<>();

    /** Build flags: which social logins this build offers. */
    public static final class SocialLoginFlags {
        public static boolean facebook = false, google = false, otp = true;
    }
}
