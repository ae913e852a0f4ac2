/*
 * Builds a WebPageFragment whose arguments carry the feature_details string, the one argument its
 * onCreateView needs before anything else.
 */
package garlania.android.app.webpage;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class WebPageFragmentFactory extends Fragment {
    public Fragment createPageFragment(String featureDetails) {
        WebPageFragment fragment = new WebPageFragment();
        Bundle arguments = new Bundle();
        arguments.putString("feature_details", featureDetails);
        fragment.setArguments(arguments);
        return fragment;
    }
}
