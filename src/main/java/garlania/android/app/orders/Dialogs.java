/*
 * Builds the consent sheet shown before an account is deleted. The delete button's enabled state
 * follows the checkbox, cancel only closes the sheet, and delete closes it and then calls
 * onDeleteConfirmed on the parent fragment. DialogManager only creates instances, and showDialog
 * shows the sheet under a tag.
 */
package garlania.android.app.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentManager;

import garlania.android.app.R;
import garlania.android.app.databinding.FragmentDeleteUserAccountConsentBinding;

/**
 * The delete-account consent sheet: the delete button works only once the user has ticked that
 * they understand; it tells the parent fragment (a DialogCallback) and closes.
 */
public class Dialogs extends BaseBottomSheetFragment {

    public interface DialogCallback {
        void onDeleteConfirmed();
    }

    public static final class DialogManager {
        private DialogManager() {
        }

        public static Dialogs newInstance() {
            return new Dialogs();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentDeleteUserAccountConsentBinding binding =
                DataBindingUtil.inflate(inflater, R.layout.fragment_delete_user_account_consent, container, false);
        // Unticking disables the button again; the layout sets whether it starts disabled.
        binding.consentCheckbox.setOnCheckedChangeListener((box, checked) -> binding.deleteButton.setEnabled(checked));
        binding.cancelButton.setOnClickListener(v -> dismiss());
        binding.deleteButton.setOnClickListener(v -> {
            dismiss();
            ((DialogCallback) getParentFragment()).onDeleteConfirmed();
        });
        return binding.getRoot();
    }

    /**
     * A thin wrapper over show, adding nothing.
     */
    public void showDialog(FragmentManager manager, String tag) {
        show(manager, tag);
    }
}
