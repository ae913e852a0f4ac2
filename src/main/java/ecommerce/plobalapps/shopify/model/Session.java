/*
 * Holds a token, an expired flag and an id, plus mutable dirty and locked flags. Checkout keeps
 * one instance in its static session field. The same three values are also read through
 * discount-style getters.
 */
package ecommerce.plobalapps.shopify.model;

public class Session {
    public boolean getDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
public boolean dirty;
public String token;
public Boolean expired;
public String id;

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean locked;
    public Session(String token,  Boolean expired, String id) {
        this.token = token;
        this.expired = expired;
        this.id = id;
    }

    /** As a discount: id is the code, token the amount, expired whether it applies. */
    public String getCode() {
        return id;
    }

    public String getAmount() {
        return token;
    }

    /**
     * A null expired counts as false, because Boolean.TRUE.equals returns false for null.
     */
    public boolean getApplicable() {
        return Boolean.TRUE.equals(expired);
    }

}
