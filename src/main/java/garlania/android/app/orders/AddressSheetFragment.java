/*
 * Shows a bottom sheet for a new address and, on save, stores it and passes it to the activity.
 * onCreateView reads the arguments, retitles the sheet for a billing address, shows the e-mail
 * field only when add_email is true, and wires the save button to save. save picks the e-mail,
 * stores the address under it, and makes it the default when that e-mail has no stored addresses
 * yet. It then hands the address to a CheckoutCallback activity and closes the sheet.
 */
package garlania.android.app.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ecommerce.plobalapps.shopify.cart.ShopifyDbHelper;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Customer;
import garlania.android.app.R;
import garlania.android.app.utils.CheckoutCallback;
import privaza.android.baselib.model.AddressModel;

/**
 * A new address from the checkout (arguments guest_email, address_type, add_email): kept in the
 * address book under the customer's e-mail, or the guest's (asked for when add_email is set), and
 * handed to the checkout as its shipping or billing address.
 */
public class AddressSheetFragment extends BaseBottomSheetFragment {
    /**
     * Falls back to shipping_address when the argument is absent; it is also the key passed with
     * the address to onSelectionChanged.
     */
    private String addressType = "shipping_address", guestEmail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_address_sheet, container, false);
        // With no arguments an empty Bundle lets every read below fall back to its default, so
        // add_email reads false and the e-mail field stays hidden.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        addressType = args.getString("address_type", addressType);
        guestEmail = args.getString(getString(R.string.guest_email));
        if (addressType.equals("billing_address")) {
            ((TextView) root.findViewById(R.id.address_sheet_title)).setText(R.string.billing_address);
        }
        root.findViewById(R.id.address_email).setVisibility(args.getBoolean("add_email") ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.address_save).setOnClickListener(v -> save(root));
        return root;
    }

    private void save(View root) {
        Customer customer = SDKUtility.getCustomer();
        // The signed-in customer's e-mail wins; otherwise the e-mail field's visibility, set from
        // add_email in onCreateView, chooses between the typed e-mail and the guest_email
        // argument.
        String email = customer != null ? customer.email
                : root.findViewById(R.id.address_email).getVisibility() == View.VISIBLE ? AddressListFragment.text(root, R.id.address_email) : guestEmail;
        AddressModel address = AddressListFragment.readAddress(root, email);
        // A null from readAddress stops the save with a toast and leaves the sheet open for
        // correction.
        if (address == null) {
            showToast(getString(R.string.fill_address));
            return;
        }
        address.setEmail(email);
        ShopifyDbHelper store = new ShopifyDbHelper(activity);
        // Example: the first address saved under an e-mail finds an empty list and becomes the
        // default, and every later one for that e-mail does not.
        address.setIsDefault(store.getAddresses(-1, email).isEmpty());
        // The id stored on the model is the value insertAddress returns, turned into a string.
        address.setId(String.valueOf(store.insertAddress(address)));
        // Only a signed-in customer's default address is updated, so a guest's new default stays
        // in the database alone.
        if (customer != null && address.isDefault()) {
            customer.defaultAddress = address;
            SDKUtility.getInstance(activity).setCustomer(customer);
        }
        if (activity instanceof CheckoutCallback) {
            ((CheckoutCallback) activity).onSelectionChanged(addressType, address);
        }
        // The sheet closes only after the callback, so the activity already has the address.
        dismiss();
    }
}
