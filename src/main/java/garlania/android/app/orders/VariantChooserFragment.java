/*
 * Lists the host product's variants as radio buttons, each tagged with its index, and shows the
 * checked variant's price. The host must be a ProductDetailsActivity: onAttach keeps it, and
 * onCreateView reads its product, sellingPlans and position. The first variant is checked at once,
 * so a price shows from the start. selectedIndex and selectedPlan expose the current choice within
 * the package, and the add-to-cart listener is given this fragment.
 */
package garlania.android.app.orders;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import garlania.android.app.R;
import garlania.android.app.activities.ProductDetailsActivity;
import garlania.android.app.adapters.SubscriptionSpinnerAdapter;
import garlania.android.app.databinding.FragmentVariantChooserBinding;
import privaza.android.baselib.model.ProductModel;
import privaza.android.baselib.model.Variant;
import privaza.android.baselib.model.integrations.subscriptions.SubscriptionPlanModel;

/**
 * The variant chooser of a product page: one choice per variant with its price, the selling plans
 * when the product has any, and the add-to-cart button (AddToCartClickListener).
 */
public class VariantChooserFragment extends Fragment {
    ProductDetailsActivity host;
    FragmentVariantChooserBinding binding;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Attaching to any other activity throws ClassCastException here.
        host = (ProductDetailsActivity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_variant_chooser, group, false);
        ProductModel product = host.product;
        for (int i = 0; i < product.getVariantList().size(); i++) {
            RadioButton choice = new RadioButton(host);
            // Generated ids keep the buttons distinct in the group, and the tag carries the
            // variant index that selectedIndex reads back.
            choice.setId(View.generateViewId());
            choice.setTag(i);
            choice.setText(product.getVariantList().get(i).getTitle());
            binding.variantGroup.addView(choice);
        }
        // Set before the first check below, so the initial selection already shows its price.
        binding.variantGroup.setOnCheckedChangeListener((g, id) -> showPrice());
        // A product with no variants leaves nothing checked and no price shown.
        if (binding.variantGroup.getChildCount() > 0) {
            binding.variantGroup.check(binding.variantGroup.getChildAt(0).getId());
        }
        // With no selling plans the spinner keeps the visibility set in the layout.
        if (!host.sellingPlans.isEmpty()) {
            binding.subscriptionSpinner.setAdapter(new SubscriptionSpinnerAdapter(host, host.sellingPlans, "native"));
            binding.subscriptionSpinner.setVisibility(View.VISIBLE);
        }
        binding.addToCart.setOnClickListener(new AddToCartClickListener(this, product, host.position));
        return binding.getRoot();
    }

    /** The checked variant's index, or -1. */
    int selectedIndex() {
        View checked = binding.variantGroup.findViewById(binding.variantGroup.getCheckedRadioButtonId());
        // The tag is cast back to Integer; -1 comes back when nothing is checked, as with a
        // product that has no variants.
        return checked == null ? -1 : (Integer) checked.getTag();
    }

    /** The chosen selling plan, or null when the product has none or a one-time purchase is chosen. */
    SubscriptionPlanModel selectedPlan() {
        int plan = binding.subscriptionSpinner.getSelectedItemPosition();
        // Null comes back for no plans, no spinner selection, or an entry whose plan id is null.
        return host.sellingPlans.isEmpty() || plan < 0 || host.sellingPlans.get(plan).getPlanId() == null ? null : host.sellingPlans.get(plan);
    }

    private void showPrice() {
        int index = selectedIndex();
        if (index < 0) return;
        Variant variant = host.product.getVariantList().get(index);
        String price = String.format(Locale.US, "%.2f", variant.getPrice());
        // Example: a price of 8.00 with an original price of 10.00 shows 8.00 followed by (10.00);
        // an equal or lower original adds nothing.
        if (variant.getOriginal_price() > variant.getPrice()) {
            price += String.format(Locale.US, "  (%.2f)", variant.getOriginal_price());
        }
        binding.variantPrice.setText(price);
    }
}
