/*
 * Builds and sends the Storefront checkout mutations for placing an order from run, the override
 * of CheckoutTask's run. With no checkout id, one checkoutCreate carries the cart lines, note,
 * attributes and, when found, address and e-mail; with an id, an e-mail update may go first and
 * changeFlag then picks one further mutation. The helpers lines, email, note and attributes read
 * the cart list, the signed-in customer and the constructor's fields at call time, so they send
 * whatever those hold when run executes.
 */
package ecommerce.plobalapps.shopify.cart2;

import android.app.Activity;
import android.text.TextUtils;

import com.shopify.buy3.Storefront;
import com.shopify.graphql.support.ID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Customer;
import ecommerce.plobalapps.shopify.model.OrderLineItem;
import privaza.android.baselib.callbacks.TaskCallback;
import privaza.android.baselib.model.AddressModel;
import privaza.android.baselib.model.IntegrationsModel;

/**
 * Creates the store checkout from the synced cart lines (SDKUtility.CartLineItemList), the e-mail
 * (the signed-in customer's first, else the one given, else the guest's on the address), the shipping
 * address, the note (the "note" integration) and the custom attributes; or, given a checkout id,
 * updates it (and its e-mail when that differs): "Y" lines and address, "N" address, "ON" note and
 * attributes, "orderCustom" attributes, "note" note. Completes with the checkout (Checkout2).
 */
public class PlaceOrderTask extends CheckoutTask {
    private final AddressModel address;
    /**
     * An empty checkoutId means a new checkout; changeFlag matters only when checkoutId is set.
     */
    private final String email, checkoutId, changeFlag;
    private final ArrayList<IntegrationsModel> integrations;
    private final HashMap<String, String> customAttributes;

    public PlaceOrderTask(int what, Object replyTo, Activity activity, AddressModel address, String email, ArrayList<IntegrationsModel> integrations,
                          HashMap<String, String> customAttributes, String checkoutId, String changeFlag, TaskCallback callback) {
        super(activity, callback);
        this.address = address;
        this.email = email;
        this.integrations = integrations;
        this.customAttributes = customAttributes;
        this.checkoutId = checkoutId;
        this.changeFlag = changeFlag;
    }

    @Override
    protected Object run() throws Exception {
        // TextUtils.isEmpty treats null and "" alike, so either creates a new checkout.
        if (TextUtils.isEmpty(checkoutId)) {
            Storefront.CheckoutCreateInput input = new Storefront.CheckoutCreateInput().setLineItems(lines())
                    .setNote(note()).setCustomAttributes(attributes());
            if (address != null) input.setShippingAddress(address(address));
            String mail = email();
            if (mail != null) input.setEmail(mail);
            return store(mutate(m -> m.checkoutCreate(input, CheckoutTask::select)).getCheckoutCreate());
        }
        ID id = new ID(checkoutId);
        String mail = email();
        // The e-mail update goes out only when it differs from current()'s e-mail ignoring case,
        // so a change of letter case alone sends nothing; it runs before the switch, so it has
        // already been sent when a later step fails.
        if (mail != null && !mail.equalsIgnoreCase(current().email)) {
            store(mutate(m -> m.checkoutEmailUpdateV2(id, mail, CheckoutTask::select)).getCheckoutEmailUpdateV2());
        }
        switch (changeFlag) {
            case "Y":
                // The whole synced cart replaces the checkout's lines, not just the changed ones.
                store(mutate(m -> m.checkoutLineItemsReplace(lines(), id, CheckoutTask::select)).getCheckoutLineItemsReplace());
                // then the address too
            case "N":
                return store(mutate(m -> m.checkoutShippingAddressUpdateV2(address(address), id, CheckoutTask::select)).getCheckoutShippingAddressUpdateV2());
            case "ON":
                return attributesUpdate(id, new Storefront.CheckoutAttributesUpdateV2Input().setNote(note()).setCustomAttributes(attributes()));
            case "orderCustom":
                return attributesUpdate(id, new Storefront.CheckoutAttributesUpdateV2Input().setCustomAttributes(attributes()));
            case "note":
                return attributesUpdate(id, new Storefront.CheckoutAttributesUpdateV2Input().setNote(note()));
            default:
                // An unknown flag fails the task, after any e-mail update above already took
                // effect.
                throw new IllegalArgumentException("Unknown checkout change " + changeFlag);
        }
    }

    private Object attributesUpdate(ID id, Storefront.CheckoutAttributesUpdateV2Input input) throws Exception {
        return store(mutate(m -> m.checkoutAttributesUpdateV2(id, input, CheckoutTask::select)).getCheckoutAttributesUpdateV2());
    }

    /**
     * One input line per cart item: its quantity, its variantId as the ID, and its own custom
     * attributes; an item with none gets an empty attribute list.
     */
    private static List<Storefront.CheckoutLineItemInput> lines() {
        List<Storefront.CheckoutLineItemInput> lines = new ArrayList<>();
        for (OrderLineItem item : SDKUtility.CartLineItemList) {
            List<Storefront.AttributeInput> attributes = new ArrayList<>();
            if (item.customAttributes != null) {
                for (Map.Entry<String, String> e : item.customAttributes.entrySet()) attributes.add(new Storefront.AttributeInput(e.getKey(), e.getValue()));
            }
            lines.add(new Storefront.CheckoutLineItemInput(item.quantity, new ID(item.variantId)).setCustomAttributes(attributes));
        }
        return lines;
    }

    /**
     * Picks the signed-in customer's e-mail first; else the given e-mail, but only if it has an
     * "@"; else the address's e-mail. E.g. no customer and email "guest" fall to
     * address.getEmail(), and with no address the result is null.
     */
    private String email() {
        Customer customer = SDKUtility.getCustomer();
        if (customer != null && !TextUtils.isEmpty(customer.email)) return customer.email;
        return email != null && email.contains("@") ? email : address != null ? address.getEmail() : null;
    }

    private String note() {
        // The last non-empty "note" integration wins: notes a then b give b; with none the note is
        // null.
        String note = null;
        if (integrations != null) {
            for (IntegrationsModel integration : integrations) {
                if ("note".equals(integration.getType()) && !TextUtils.isEmpty(integration.getValue())) note = integration.getValue();
            }
        }
        return note;
    }

    private List<Storefront.AttributeInput> attributes() {
        List<Storefront.AttributeInput> attributes = new ArrayList<>();
        if (customAttributes != null) {
            for (Map.Entry<String, String> e : customAttributes.entrySet()) attributes.add(new Storefront.AttributeInput(e.getKey(), e.getValue()));
        }
        return attributes;
    }

    /**
     * Field names differ between the models: state goes to province, pincode to zip and mobile to
     * phone.
     */
    static Storefront.MailingAddressInput address(AddressModel a) {
        return new Storefront.MailingAddressInput().setFirstName(a.getFirst_name()).setLastName(a.getLast_name()).setCompany(a.getCompany())
                .setAddress1(a.getAddress1()).setAddress2(a.getAddress2()).setCity(a.getCity()).setProvince(a.getState())
                .setCountry(a.getCountry()).setZip(a.getPincode()).setPhone(a.getMobile());
    }
}
