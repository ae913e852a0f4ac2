/*
 * Holds a signed-in customer's profile: its access token, addresses, orders, tags and names.
 * CustomerAccessToken compares by token string and expiry. AddressList wraps the saved addresses.
 * Order holds one past order with its line items and links, and is Parcelable so it can be handed
 * between screens. Parceling an Order also writes its OrderLineItem and Transaction lists through
 * their own CREATORs.
 */
package ecommerce.plobalapps.shopify.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import privaza.android.baselib.model.AddressModel;

public final class Customer {

    public final String id;
    /**
     * Not final, unlike id and email, so a refreshed token can replace it on the same Customer.
     */
    public  CustomerAccessToken accessToken;
    public final String taxPrice;
    public final String email;
    public final String name;
    public AddressModel defaultAddress;
    public AddressList lineItem;
    public final List<Order> orders;
    public String phone;
    public final List<String> tags;
    public String firstName, lastName;
    /** The password the app logs in with, e.g. the one a social login was given. */
    public String password;

    public Customer(String id, CustomerAccessToken accessToken, String taxPrice, String email, String name, AddressModel defaultAddress, AddressList lineItem, List<Order> orders, List<String> tags) {
        this.id = id;
        this.accessToken = accessToken;
        this.taxPrice = taxPrice;
        this.email = email;
        this.name = name;
        this.defaultAddress = defaultAddress;
        this.lineItem = lineItem;
        this.orders = orders;
        this.tags = tags;
    }

    /**
     * The output includes the access token's own toString, which prints the token string and its
     * expiry.
     */
    @Override public String toString() {
        return "Customer{" +
                "id='" + id + '\'' +
                ", customerAccessToken=" + accessToken +
                ", taxPrice=" + taxPrice +
                '}';
    }

    public static final class CustomerAccessToken {
        public final String accessToken;
        public final Date expiresAt;

        public CustomerAccessToken(String accessToken, Date expiresAt) {
            this.accessToken = accessToken;
            this.expiresAt = expiresAt;
        }

        @Override public String toString() {
            return "CustomerAccessToken{" +
                    "address1='" + accessToken + '\'' +
                    ", expiresAt='" + expiresAt + '\'' +
                    '}';
        }

        /**
         * Two tokens are equal only when both the token string and the expiry date match. Both
         * fields are expected to be non-null on this object.
         */
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CustomerAccessToken)) return false;
            final CustomerAccessToken other = (CustomerAccessToken)o;
            if (!accessToken.equals(other.accessToken)) return false;
            return expiresAt.equals(other.expiresAt);
        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares. For example, token hash 1 and
            // date hash 2 give 31 * 1 + 2 = 33.
            return 31 *accessToken.hashCode() + expiresAt.hashCode();
        }
    }

    public static final class AddressList{
        public final List<AddressModel> addresses;

        public AddressList(List<AddressModel> addresses) {
            this.addresses = addresses;
        }
    }

    public static final class Order implements Parcelable {

        public Integer orderNumber;
        public String name;
        public Date processedAt;
        public String currencyCode;
        public String totalPriceAmount;

        public BigDecimal getTotalPrice() {
            return totalPrice;
        }

        public BigDecimal totalPrice;
        public ArrayList<OrderLineItem> lineItems;
        public ArrayList<Transaction> transactions;
        public String phone;
        public String firstName;
        public String lastName;
        public String statusUrl;
        public String trackingUrl;
        public String shippingCarrier;
        public String fulfillmentStatus;
        public String financialStatus;
        public String customerUrl;
        /** The order's shipments, as the shop's back end has them (not parceled: the details screen reads them again). */
        public ArrayList<Fulfillment> fulfillmentItemList;

        /** The order's id at the shop's Admin API: the number ending the Storefront id held in lastName. */
        public String getId() {
            return lastName == null ? null : lastName.substring(lastName.lastIndexOf('/') + 1);
        }

        public String getFinancialStatus() {
            return financialStatus;
        }

        public String getFulfillmentStatus() {
            return fulfillmentStatus;
        }

        /**
         * transactions, fulfillmentStatus, financialStatus, customerUrl and fulfillmentItemList
         * are not set here and stay null until assigned.
         */
        public Order(String firstName, String lastName, Integer orderNumber, String name, String phone, Date processedAt, String totalPriceAmount, String currencyCode, BigDecimal totalPrice, ArrayList<OrderLineItem> lineItems,String statusUrl,String trackingUrl,String shippingCarrier) {
            this.orderNumber = orderNumber;
            this.name = name;
            this.processedAt = processedAt;
            this.currencyCode = currencyCode;
            this.totalPrice = totalPrice;
            this.lineItems = lineItems;
            this.totalPriceAmount = totalPriceAmount;
            this.phone = phone;
            this.firstName = firstName;
            this.lastName = lastName;
            this.statusUrl = statusUrl;
            this.trackingUrl = trackingUrl;
            this.shippingCarrier = shippingCarrier;
        }

        public String getStatusUrl() {
            return statusUrl;
        }

        public String getTrackingUrl() {
            return trackingUrl;
        }

        public String getShippingCarrier() {
            return shippingCarrier;
        }

        public java.util.Date getProcessedAt() {
            return processedAt;
        }

        public ArrayList<OrderLineItem> getLineItems() {
            return lineItems;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeValue is used so that a null orderNumber survives the round trip.
            dest.writeValue(this.orderNumber);
            dest.writeString(this.name);
            // A null processedAt is written as -1, and the Parcel constructor turns -1 back into
            // null.
            dest.writeLong(this.processedAt != null ? this.processedAt.getTime() : -1);
            dest.writeString(this.currencyCode);
            dest.writeString(this.totalPriceAmount);
            dest.writeSerializable(this.totalPrice);
            // writeTypedList writes a null list as length -1, and createTypedArrayList then reads
            // it back as null.
            dest.writeTypedList(this.lineItems);
            dest.writeTypedList(this.transactions);
            dest.writeString(this.phone);
            dest.writeString(this.firstName);
            dest.writeString(this.lastName);

            dest.writeString(this.statusUrl);
            dest.writeString(this.trackingUrl);
            dest.writeString(this.shippingCarrier);
            dest.writeString(this.fulfillmentStatus);
            dest.writeString(this.financialStatus);
            dest.writeString(this.customerUrl);
        }

        /**
         * Reads fields in exactly the order writeToParcel wrote them. fulfillmentItemList is not
         * read and stays null.
         */
        protected Order(Parcel in) {
            this.orderNumber = (Integer) in.readValue(Integer.class.getClassLoader());
            this.name = in.readString();
            long tmpProcessedAt = in.readLong();
            this.processedAt = tmpProcessedAt == -1 ? null : new Date(tmpProcessedAt);
            this.currencyCode = in.readString();
            this.totalPriceAmount = in.readString();
            this.totalPrice = (BigDecimal) in.readSerializable();
            this.lineItems = in.createTypedArrayList(OrderLineItem.CREATOR);
            this.transactions = in.createTypedArrayList(Transaction.CREATOR);
            this.phone = in.readString();
            this.firstName = in.readString();
            this.lastName = in.readString();
            this.statusUrl = in.readString();
            this.trackingUrl = in.readString();
            this.shippingCarrier = in.readString();
            this.fulfillmentStatus = in.readString();
            this.financialStatus = in.readString();
            this.customerUrl = in.readString();
        }

        /**
         * Android uses this to rebuild orders and order arrays from a parcel. It delegates to the
         * helper methods below.
         */
        public static final Creator<Order> CREATOR = new Creator() {
            @Override
            public Order createFromParcel(Parcel source) {
                return readFromParcel(source);
            }

            @Override
            public Order[] newArray(int size) {
                return createArray(size);
            }

            public Order readFromParcel(Parcel in) {
                return new Order(in);
            }

            public Order[] createArray(int size) {
                return new Order[size];
            }
        };
    }
}
