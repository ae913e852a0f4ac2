/*
 * Holds the profile form's views, found by id in the root once at construction: the e-mail as a
 * plain TextView, the first name, last name and phone as EditText fields, and the save button. The
 * final fields keep these first lookups, so a view added to the layout later is not picked up.
 */
package garlania.android.app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import garlania.android.app.R;

public class FragmentEditProfileInfoBinding extends LayoutBinding {
    public final TextView profileEmail;
    public final EditText profileFirstName;
    public final EditText profileLastName;
    public final EditText profilePhone;
    public final Button profileSave;

    public FragmentEditProfileInfoBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        profileEmail = root.findViewById(R.id.profile_email);
        profileFirstName = root.findViewById(R.id.profile_first_name);
        profileLastName = root.findViewById(R.id.profile_last_name);
        profilePhone = root.findViewById(R.id.profile_phone);
        profileSave = root.findViewById(R.id.profile_save);
    }
}
