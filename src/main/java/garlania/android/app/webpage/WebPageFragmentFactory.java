package garlania.android.app.webpage;

import androidx.fragment.app.e_2;

public class WebPageFragmentFactory extends e_2 {
    public e_2 createPageFragment(String featureDetails) {
        return new WebPageFragment();
    }
}
