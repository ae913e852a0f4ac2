/*
 * Holds the consent checkbox and the delete and cancel buttons, looked up once by id when the
 * binding is built; an id absent from the layout leaves that final field null for good.
 */
package garlania.android.app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.databinding.DataBindingComponent;

import garlania.android.app.R;

public class FragmentDeleteUserAccountConsentBinding extends LayoutBinding {
    public final CheckBox consentCheckbox;
    public final Button deleteButton;
    public final Button cancelButton;

    public FragmentDeleteUserAccountConsentBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        consentCheckbox = root.findViewById(R.id.consent_checkbox);
        deleteButton = root.findViewById(R.id.delete_button);
        cancelButton = root.findViewById(R.id.cancel_button);
    }
}
