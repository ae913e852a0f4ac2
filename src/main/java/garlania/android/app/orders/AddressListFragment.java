/*
 * Every change goes through the local store and then showAddresses, which rebuilds the rows from
 * the store, so the screen follows it. save inserts the form's address and, for the first one,
 * makes it the customer's default; pick rewrites the default flag on each stored address, keeps
 * the choice on the customer, tells a checkout host when opened with an address_type and closes
 * the sheet. The customer is read once when the view is created and changed in place.
 */
package garlania.android.app.orders;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import ecommerce.plobalapps.shopify.cart.ShopifyDbHelper;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Customer;
import garlania.android.app.R;
import garlania.android.app.utils.CheckoutCallback;
import privaza.android.baselib.model.AddressModel;

/**
 * The signed-in customer's address book (the local store, keyed by the customer's e-mail) as a
 * sheet: add an address, or pick one as the default address (kept with the customer, which the
 * checkout starts from). The first address added is the default.
 */
public class AddressListFragment extends BaseBottomSheetFragment {
    private ShopifyDbHelper store;
    private Customer customer;
    private LinearLayout rows, form;
    private TextView empty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_address_list, container, false);
        store = new ShopifyDbHelper(activity);
        customer = SDKUtility.getCustomer();
        rows = root.findViewById(R.id.address_list_rows);
        form = root.findViewById(R.id.address_form);
        empty = root.findViewById(R.id.address_list_empty);
        root.findViewById(R.id.address_add).setOnClickListener(v -> form.setVisibility(View.VISIBLE));
        root.findViewById(R.id.address_save).setOnClickListener(v -> save(root));
        showAddresses();
        return root;
    }

    /** Whether the checkout takes a payment screen's result (request 301): always, in this app. */
    public static boolean isEnabled() {
        return true;
    }

    public void showDialog(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    private ArrayList<AddressModel> addresses() {
        // With no signed-in customer the book is empty, so the sheet shows its empty text.
        return customer == null ? new ArrayList<>() : store.getAddresses(-1, customer.email);
    }

    private void showAddresses() {
        // Old rows are cleared first so each rebuild does not append duplicates.
        rows.removeAllViews();
        ArrayList<AddressModel> addresses = addresses();
        empty.setVisibility(addresses.isEmpty() ? View.VISIBLE : View.GONE);
        for (AddressModel address : addresses) {
            TextView row = new TextView(activity);
            row.setPadding(0, 24, 0, 24);
            // Each row reads first and last name, then address line, zip, city and country, plus a
            // default-address line for the default one.
            row.setText(address.getFirst_name() + " " + address.getLast_name() + "\n" + address.getAddress1() + ", "
                    + address.getPincode() + " " + address.getCity() + ", " + address.getCountry()
                    + (address.isDefault() ? "\n" + getString(R.string.default_address) : ""));
            row.setOnClickListener(v -> pick(address));
            rows.addView(row);
        }
    }

    static String text(View root, int id) {
        // Text is trimmed, so a field holding only spaces counts as empty; the id must belong to
        // an EditText or the cast fails.
        return ((EditText) root.findViewById(id)).getText().toString().trim();
    }

    /** The address form's fields under the given e-mail, or null when a required one is empty. */
    static AddressModel readAddress(View root, String email) {
        AddressModel address = new AddressModel();
        address.setUser_id(email);
        address.setFirst_name(text(root, R.id.address_first_name));
        address.setLast_name(text(root, R.id.address_last_name));
        address.setAddress1(text(root, R.id.address_line));
        address.setCity(text(root, R.id.address_city));
        address.setPincode(text(root, R.id.address_zip));
        address.setCountry(text(root, R.id.address_country));
        address.setMobile(text(root, R.id.address_phone));
        // First name, address line, city and country are required; last name, zip and phone may be
        // empty and are stored as empty strings.
        return TextUtils.isEmpty(address.getFirst_name()) || TextUtils.isEmpty(address.getAddress1())
                || TextUtils.isEmpty(address.getCity()) || TextUtils.isEmpty(address.getCountry()) ? null : address;
    }

    private void save(View root) {
        AddressModel address = readAddress(root, customer.email);
        if (address == null) {
            showToast(getString(R.string.fill_address));
            return;
        }
        // Checked before the insert, so only an address added to an empty book becomes the
        // default; later ones stay non-default until picked.
        boolean first = addresses().isEmpty();
        address.setIsDefault(first);
        // The value insertAddress returns is kept as the address id, which pick compares against.
        address.setId(String.valueOf(store.insertAddress(address)));
        if (first) keepDefault(address);
        form.setVisibility(View.GONE);
        showAddresses();
    }

    /** The picked address becomes the one default address. */
    private void pick(AddressModel picked) {
        for (AddressModel address : addresses()) {
            // Each stored address is rewritten, true only for the one whose id matches, so with
            // distinct ids only the picked address stays flagged.
            address.setIsDefault(address.getId().equals(picked.getId()));
            store.updateAddress(address);
        }
        // The picked object is the row's copy from the last rebuild, not one of those just
        // reloaded, so its own flag is set here.
        picked.setIsDefault(true);
        keepDefault(picked);
        // opened from the checkout (address_type given): the pick is its shipping or billing address
        if (getArguments() != null && getArguments().containsKey("address_type") && activity instanceof CheckoutCallback) {
            ((CheckoutCallback) activity).onSelectionChanged(getArguments().getString("address_type"), picked);
        }
        // The sheet closes after every pick, whether or not a checkout was told.
        dismiss();
    }

    private void keepDefault(AddressModel address) {
        // The default lives on the shared customer object, which is then handed to SDKUtility's
        // setCustomer.
        customer.defaultAddress = address;
        SDKUtility.getInstance(activity).setCustomer(customer);
    }
}
