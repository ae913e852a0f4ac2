/*
 * Holds a checkout as the app uses it: id, web URL, gift cards, line items, note, money totals and
 * custom attributes, all fixed once constructed. Separately, one Session sits in a static field
 * shared by the whole process. reset clears that session together with AppConfig.checkoutId and
 * sets AppConfig.refreshCheckout to true.
 */
package ecommerce.plobalapps.shopify.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import privaza.android.baselib.utils.AppConfig;

public final class Checkout {

    public final String id;
    public final String webUrl;
    public final List<AppliedGiftCard> appliedGiftCards;
    public final List<CheckoutLineItem> lineItems;
    public final String note;
    public final BigDecimal paymentDue;
    public final BigDecimal totalPrice;
    public final BigDecimal totalTax;
    public final BigDecimal subtotalPrice;
    public final HashMap<String, String> customAttributes;
    /**
     * A single static value shared by every Checkout instance. It is read and written through
     * getSession, setSession and reset, not per object.
     */
    public static Session session;

    /**
     * The arguments do not follow the field order. customAttributes comes between totalPrice and
     * totalTax, and all five money values are BigDecimal, so swapped amounts still compile.
     */
    public Checkout(String id, String webUrl, List<AppliedGiftCard> appliedGiftCards, List<CheckoutLineItem> lineItems, String note, BigDecimal paymentDue, BigDecimal totalPrice, HashMap<String, String> customAttributes, BigDecimal totalTax, BigDecimal subtotalPrice) {
        this.id = id;
        this.webUrl = webUrl;
        this.appliedGiftCards = appliedGiftCards;
        this.lineItems = lineItems;
        this.note = note;
        this.paymentDue = paymentDue;
        this.totalPrice = totalPrice;
        this.customAttributes = customAttributes;
        this.totalTax = totalTax;
        this.subtotalPrice = subtotalPrice;
    }

    public static final class AppliedGiftCard {
        public final boolean valid;
        public final String lastCharacters;
        /** The applied card's id on the checkout (what removing it names) and the amount it pays. */
        public String id;
        public String amountUsed;

        /**
         * Cards built this way have null id and amountUsed.
         */
        public AppliedGiftCard(boolean valid, String lastCharacters) {
            this.valid = valid;
            this.lastCharacters = lastCharacters;
        }

        public AppliedGiftCard(String id, String lastCharacters, String amountUsed) {
            // A card built from an id is always marked valid.
            this(true, lastCharacters);
            this.id = id;
            this.amountUsed = amountUsed;
        }

        public String getLastDigits() {
            return lastCharacters;
        }
    }
    public static Session getSession() {
        return session;
    }
    public static void setSession(Session session){
        Checkout.session=session;
    }
    public static void reset(){
        // Clears the stored checkout id and the shared session, then sets refreshCheckout to true.
        AppConfig.checkoutId="";
        setSession(null);
        AppConfig.refreshCheckout=true;
    }
}
