package garlania.android.app.orders;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
    private String addressType = "shipping_address", guestEmail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_address_sheet, container, false);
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

    private static String text(View root, int id) {
        return ((EditText) root.findViewById(id)).getText().toString().trim();
    }

    private void save(View root) {
        Customer customer = SDKUtility.getCustomer();
        String email = customer != null ? customer.email
                : root.findViewById(R.id.address_email).getVisibility() == View.VISIBLE ? text(root, R.id.address_email) : guestEmail;
        AddressModel address = new AddressModel();
        address.setUser_id(email);
        address.setEmail(email);
        address.setFirst_name(text(root, R.id.address_first_name));
        address.setLast_name(text(root, R.id.address_last_name));
        address.setAddress1(text(root, R.id.address_line));
        address.setCity(text(root, R.id.address_city));
        address.setPincode(text(root, R.id.address_zip));
        address.setCountry(text(root, R.id.address_country));
        address.setMobile(text(root, R.id.address_phone));
        if (TextUtils.isEmpty(address.getFirst_name()) || TextUtils.isEmpty(address.getAddress1())
                || TextUtils.isEmpty(address.getCity()) || TextUtils.isEmpty(address.getCountry())) {
            showToast(getString(R.string.fill_address));
            return;
        }
        ShopifyDbHelper store = new ShopifyDbHelper(activity);
        address.setIsDefault(store.getAddresses(-1, email).isEmpty());
        address.setId(String.valueOf(store.insertAddress(address)));
        if (customer != null && address.isDefault()) {
            customer.defaultAddress = address;
            SDKUtility.getInstance(activity).setCustomer(customer);
        }
        if (activity instanceof CheckoutCallback) {
            ((CheckoutCallback) activity).onSelectionChanged(addressType, address);
        }
        dismiss();
    }
}
