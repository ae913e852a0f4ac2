/*
 * Fills the profile form from the stored customer and, on save, sends the trimmed names and phone
 * in a ProfileUpdateRequest. The save button is disabled while the request runs and is enabled
 * again only on failure. On success a toast is shown, user_update_broadcast is sent locally and
 * the screen goes back.
 */
package garlania.android.app.orders;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ecommerce.plobalapps.shopify.cart2.ProfileUpdateRequest;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Customer;
import garlania.android.app.R;
import garlania.android.app.databinding.FragmentEditProfileInfoBinding;
import privaza.android.baselib.callbacks.TaskCallback;

/**
 * The edit-profile feature (container "edit_profile_info"): the signed-in customer's names and phone,
 * saved to the shop (ProfileUpdateRequest); the account page hears of it (user_update_broadcast)
 * and this feature closes.
 */
public class EditProfileFragment extends BaseFragment {
    private FragmentEditProfileInfoBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_edit_profile_info, container, false);
        // With no stored customer the fields stay empty.
        Customer customer = SDKUtility.getCustomer();
        if (customer != null) {
            // The e-mail is shown but never read back on save.
            binding.profileEmail.setText(customer.email);
            binding.profileFirstName.setText(customer.firstName);
            binding.profileLastName.setText(customer.lastName);
            binding.profilePhone.setText(customer.phone);
        }
        binding.profileSave.setOnClickListener(v -> save());
        return binding.getRoot();
    }

    private void save() {
        // Disabled first so a second tap cannot start another request while one is running.
        binding.profileSave.setEnabled(false);
        // Empty strings fill the two arguments that are not taken from the form.
        new ProfileUpdateRequest(-1, null, activity, binding.profileFirstName.getText().toString().trim(),
                binding.profileLastName.getText().toString().trim(), "", binding.profilePhone.getText().toString().trim(), "",
                new TaskCallback() {
                    @Override
                    public void onTaskCompleted(Object result) {
                        showToast(getString(R.string.profile_updated));
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("user_update_broadcast"));
                        // Going back comes after the toast and broadcast, so both are sent before
                        // the feature closes.
                        activity.onBackPressed();
                    }

                    @Override
                    public void onTaskFailed(Object message) {
                        binding.profileSave.setEnabled(true);
                        // The failure text is followed by a space and the message the request
                        // reports.
                        showToast(getString(R.string.profile_update_failed) + " " + message);
                    }
                }).start();
    }
}
