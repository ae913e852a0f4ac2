package ecommerce.plobalapps.shopify.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The full checkout as shown in the one-page checkout. */
public class Checkout2 {
    public String id;
    public String webUrl;
    public String email;
    public String note;
    /** Amounts as the store sends them ("52.30"). */
    public String paymentDue;
    public String totalPrice;
    public String subtotalPrice;
    public String totalTax;
    /**
     * When true, totalTax is already inside the line prices.
     */
    public boolean taxesIncluded;
    public boolean requiresShipping;
    /**
     * Lists start empty so loops over them need no null check. Assigning null would break them.
     */
    public List<OrderLineItem> lineItems = new ArrayList<>();
    /** The discount allocated to shipping. */
    public List<DiscountAllocation> discountAllocations = new ArrayList<>();
    public List<Checkout.AppliedGiftCard> appliedGiftCards = new ArrayList<>();
    public CheckoutAddress shippingAddress;
    /** Kept on this side only: the store's checkout has no billing address until payment. */
    public CheckoutAddress billingAddress;
    public HashMap<String, String> customAttributes = new HashMap<>();
    /** The shipping rate chosen for the checkout (its shipping line), or null. */
    public ShippingRate selectedShippingRate;
    public ShippingRateInfo shippingRateInfo;
    public AvailableOptions availableOptions = new AvailableOptions();
    /** The order once the checkout is completed, else null. */
    public String orderId;
    public String orderName;
    /** The card payment last submitted for this checkout, else null. */
    public String paymentId;
    /** The store's checkout as it answered. */
    public Object checkout;

    /**
     * False for zero or one line.
     */
    public boolean isMultiItem() {
        return lineItems.size() > 1;
    }

    /** A discount applied to a checkout line or to shipping. */
    public static final class DiscountAllocation implements Serializable {
        public String amount;
        public List<DiscountApplication> discountApplications = new ArrayList<>();

        public DiscountAllocation(String amount, String title) {
            this.amount = amount;
            // Each allocation starts with one application holding its title.
            discountApplications.add(new DiscountApplication(title));
        }
    }

    public static final class DiscountApplication implements Serializable {
        public String title;

        public DiscountApplication(String title) {
            this.title = title;
        }
    }

    public static final class ShippingRate implements Serializable {
        public String handle;
        public String title;
        /**
         * A BigDecimal, unlike the checkout's string amounts.
         */
        public BigDecimal price;

        public ShippingRate(String handle, String title, BigDecimal price) {
            this.handle = handle;
            this.title = title;
            this.price = price;
        }
    }

    public static final class ShippingRateInfo implements Serializable {
        /**
         * A Boolean, so null means the store did not say.
         */
        public Boolean shippingEnabled;
        public List<ShippingRate> shippingRates;

        public ShippingRateInfo(Boolean shippingEnabled, List<ShippingRate> shippingRates) {
            this.shippingEnabled = shippingEnabled;
            this.shippingRates = shippingRates;
        }
    }

    /** The payment options offered beside the card; none unless the store names some. */
    public static final class AvailableOptions implements Serializable {
        public List<Object> options = new ArrayList<>();
    }

    public static final class CheckoutAddress implements Serializable {
        public String id, address1, address2, mobile, company, first_name, last_name, pincode, country, city, state;

        public CheckoutAddress(String id, String address1, String address2, String mobile, String company, String first_name,
                               String last_name, String pincode, String country, String city, String state) {
            this.id = id;
            this.address1 = address1;
            this.address2 = address2;
            this.mobile = mobile;
            this.company = company;
            this.first_name = first_name;
            this.last_name = last_name;
            this.pincode = pincode;
            this.country = country;
            this.city = city;
            this.state = state;
        }
    }
}
