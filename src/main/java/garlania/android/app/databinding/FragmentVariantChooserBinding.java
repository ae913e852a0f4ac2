/*
 * Holds the variant chooser's views, found by id once in the constructor: the price text, the
 * RadioGroup of variants, the subscription Spinner and the add-to-cart button. The fields are
 * final and public, so callers read them directly; an id absent from the layout leaves its field
 * null.
 */
package garlania.android.app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import garlania.android.app.R;

public class FragmentVariantChooserBinding extends LayoutBinding {
    public final TextView variantPrice;
    public final RadioGroup variantGroup;
    public final Spinner subscriptionSpinner;
    public final Button addToCart;

    public FragmentVariantChooserBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        variantPrice = root.findViewById(R.id.variant_price);
        variantGroup = root.findViewById(R.id.variant_group);
        subscriptionSpinner = root.findViewById(R.id.subscription_spinner);
        addToCart = root.findViewById(R.id.add_to_cart);
    }
}
